// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.NativeImage): only what is called.
// Pixels are kept in memory as ABGR ints (the real layout); PNG read/write go through javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean calloc) {
        this(Format.RGBA, width, height, calloc);
    }

    public NativeImage(Format format, int width, int height, boolean calloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream input) throws IOException {
        BufferedImage read = ImageIO.read(input);
        if (read == null) throw new IOException("Could not load image");
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = read.getRGB(x, y);
                image.pixels[x + y * image.width] = argbToAbgr(argb);
            }
        }
        return image;
    }

    private static int argbToAbgr(int argb) {
        return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
    }

    private void checkOpen() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public int m_84985_(int x, int y) {
        // Unlike the real class, neither this getter nor the setter checks that the format is
        // RGBA.
        checkOpen();
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        return pixels[x + y * width];
    }

    public void m_84988_(int x, int y, int abgr) {
        checkOpen();
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        pixels[x + y * width] = abgr;
    }

    /** Reads the bound GL texture back into this image; no GL here, so the pixels stay as they are. */
    public void m_85045_(int level, boolean opaque) {
        checkOpen();
    }

    public void m_85122_() {
        checkOpen();
        int[] row = new int[width];
        for (int y = 0; y < height / 2; y++) {
            int other = height - 1 - y;
            System.arraycopy(pixels, y * width, row, 0, width);
            System.arraycopy(pixels, other * width, pixels, y * width, width);
            System.arraycopy(row, 0, pixels, other * width, width);
        }
    }

    public void m_85066_(Path path) throws IOException {
        checkOpen();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) out.setRGB(x, y, argbToAbgr(pixels[x + y * width]));
        // Missing parent folders are created here; the real class opens the file directly and does
        // not create them.
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        ImageIO.write(out, "png", path.toFile());
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);

        private final int components;

        Format(int components) {
            this.components = components;
        }

    }
}
