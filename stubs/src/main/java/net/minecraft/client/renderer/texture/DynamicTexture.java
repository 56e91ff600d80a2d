// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.texture.DynamicTexture): only what is called.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        // Unlike the game, no GPU texture is prepared or uploaded for the image.
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean calloc) {
        this.pixels = new NativeImage(width, height, calloc);
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            m_117964_();
            pixels = null;
        }
    }
}
