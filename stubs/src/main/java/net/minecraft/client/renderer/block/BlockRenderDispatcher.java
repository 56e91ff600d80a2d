// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.block.BlockRenderDispatcher): only what is called. Draws nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the real class, this stub returns null for every state.
 */
public class BlockRenderDispatcher {
    public BakedModel m_110910_(BlockState state) {
        return null;
    }

    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }
}
