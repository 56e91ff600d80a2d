/*
 * Builds a 64×16 striped ice texture pixel by pixel in memory and hands it to the client once
 * under ID, so the ribbon renderers can bind it without an image file.
 */
package net.milator.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/** Procedural ribbon texture, built in memory. */
public final class GlideTexture {
    public static final ResourceLocation ID = new ResourceLocation("sbs", "dynamic/glide_ribbon");
    static boolean registered;

    /**
     * Packs red into the low byte and alpha into the high byte. Inputs are not masked, so a value
     * above 255 would spill into the next channel.
     */
    static int pixel(int red, int green, int blue, int alpha) {
        return alpha << 24 | blue << 16 | green << 8 | red;
    }

    public static NativeImage pixels() {
        NativeImage image = new NativeImage(64, 16, false);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 16; y++) {
                int band = (x / 7 + y / 4) % 3;
                int color = pixel(130 + band * 16, 192 + band * 13, 220 + band * 8, 225);
                // Later rules override earlier ones: at (0,0) the edge colour gives way to a
                // sparkle, and at (1,0) the (x+2y) mod 29 = 1 rule makes the pixel dark.
                if (y < 2 || y > 13) color = pixel(218, 246, 255, 245);
                if ((x + y * 3) % 23 == 0 || (x - y * 2 + 128) % 37 == 0) color = pixel(237, 255, 255, 250);
                if ((x + y * 2) % 29 == 1) color = pixel(69, 140, 183, 185);
                image.m_84988_(x, y, color);
            }
        }
        return image;
    }

    public static void install() {
        if (registered) return;
        Minecraft.m_91087_().m_91097_().m_118495_(ID, new DynamicTexture(pixels()));
        registered = true;
    }
}
