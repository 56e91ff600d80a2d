// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.Window): only what is called. No GLFW window is opened.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private double guiScale = 1.0D;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        m_85378_(1.0D);
    }

    public int m_85441_() { return width; }
    public int m_85442_() { return height; }
    public int m_85445_() { return guiScaledWidth; }
    public int m_85446_() { return guiScaledHeight; }

    public void m_85378_(double scale) {
        this.guiScale = scale;
        int w = (int) (width / scale);
        this.guiScaledWidth = width / scale > w ? w + 1 : w;
        int h = (int) (height / scale);
        this.guiScaledHeight = height / scale > h ? h + 1 : h;
    }
}
