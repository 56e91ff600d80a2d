// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.texture.MissingTextureAtlasSprite): only what is called.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = new ResourceLocation("missingno");

    private MissingTextureAtlasSprite() {
    }

    public static ResourceLocation m_118071_() {
        return MISSING_TEXTURE_LOCATION;
    }

    public static SpriteContents m_246104_() {
        // Carries no pixel image, unlike the game's missing-texture contents.
        return new SpriteContents(MISSING_TEXTURE_LOCATION, 16, 16);
    }
}
