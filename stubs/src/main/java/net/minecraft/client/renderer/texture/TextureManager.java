// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.texture.TextureManager): only what is called. Keeps registered textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    /**
     * Unlike the game, the texture is stored without first being loaded.
     */
    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
