// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.texture.TextureAtlasSprite): only what is called.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;

    /**
     * Keeps no atlas position or UV bounds, unlike the game.
     */
    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
    }

    public SpriteContents m_245424_() { return contents; }
}
