// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.RenderBuffers): only what is called.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

public class RenderBuffers {
    /**
     * No fixed per-type buffers here, unlike the game's.
     */
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.m_109898_(new BufferBuilder(256));
    private final MultiBufferSource.BufferSource crumblingBufferSource = MultiBufferSource.m_109898_(new BufferBuilder(256));

    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }

}
