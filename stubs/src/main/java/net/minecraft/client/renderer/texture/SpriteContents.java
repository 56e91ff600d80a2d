// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.texture.SpriteContents): only what is called.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final int width;
    private final int height;

    public SpriteContents(ResourceLocation name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public ResourceLocation m_246162_() { return name; }

    /**
     * Frees nothing here; the game's version closes its image.
     */
    @Override
    public void close() {
    }
}
