// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.PostPass): only what is called.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostPass implements AutoCloseable {
    private final EffectInstance effect;
    public final RenderTarget f_110054_;
    public final RenderTarget f_110055_;

    public PostPass(ResourceManager resourceManager, String name, RenderTarget inTarget, RenderTarget outTarget) {
        this.effect = new EffectInstance(name);
        this.f_110054_ = inTarget;
        this.f_110055_ = outTarget;
    }

    public EffectInstance m_110074_() {
        return effect;
    }

    /**
     * Empty here; the game's pass binds its targets, sets its uniforms and draws a full-screen
     * quad.
     */
    public void m_110065_(float partialTick) {
    }

    @Override
    public void close() {
        effect.close();
    }
}
