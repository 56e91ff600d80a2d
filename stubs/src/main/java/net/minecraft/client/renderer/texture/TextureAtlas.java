// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.texture.TextureAtlas): only what is called.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation f_118259_ = new ResourceLocation("textures/atlas/blocks.png");
    private final ResourceLocation location;

    /**
     * Holds no sprites; the game's atlas stitches and uploads them.
     */
    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

}
