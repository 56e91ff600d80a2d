// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.PostChain): only what is called.
// Keeps passes and temporary targets by name; processing draws nothing.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final ResourceManager resourceManager;
    private final String name;
    private final List<PostPass> passes = new ArrayList<>();
    private final Map<String, RenderTarget> customRenderTargets = new HashMap<>();
    private int screenWidth;
    private int screenHeight;

    /**
     * The location's JSON is never read, unlike in the game, so the chain starts with no passes or
     * targets.
     */
    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget, ResourceLocation location) throws IOException {
        this.resourceManager = resourceManager;
        this.screenTarget = screenTarget;
        this.screenWidth = screenTarget.f_83915_;
        this.screenHeight = screenTarget.f_83916_;
        this.name = location.toString();
    }

    public RenderTarget m_110036_(String target) {
        return customRenderTargets.get(target);
    }

    public PostPass m_110042_(String name, RenderTarget in, RenderTarget out) {
        PostPass pass = new PostPass(resourceManager, name, in, out);
        passes.add(pass);
        return pass;
    }

    public void m_110025_(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        for (RenderTarget target : customRenderTargets.values()) target.m_83941_(width, height, Minecraft.f_91002_);
    }

    /**
     * The game hands each pass a running timer built up from partial ticks, not the raw value.
     */
    public void m_110023_(float partialTick) {
        for (PostPass pass : passes) pass.m_110065_(partialTick);
    }

    @Override
    public void close() {
        for (RenderTarget target : customRenderTargets.values()) target.m_83930_();
        for (PostPass pass : passes) pass.close();
        passes.clear();
    }
}
