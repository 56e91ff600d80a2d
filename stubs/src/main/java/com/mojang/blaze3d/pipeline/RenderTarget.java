// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.pipeline.RenderTarget): only what is called. Holds sizes, draws nothing.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public final boolean f_83919_;
    private final float[] clearChannels = { 1.0F, 1.0F, 1.0F, 0.0F };
    private static int nextTexture = 1;
    private int colorTextureId = -1;

    protected RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    public void m_83941_(int width, int height, boolean onOsx) {
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.f_83917_ = width;
        this.f_83918_ = height;
        // Ids come from a static counter, not from OpenGL as in the real class, and the clear and
        // bind methods are empty, so nothing is drawn.
        if (colorTextureId < 0) colorTextureId = nextTexture++;
    }

    public void m_83930_() {
        if (colorTextureId >= 0) colorTextureId = -1;
    }

    public void m_83954_(boolean onOsx) {
    }

    public void m_83931_(float r, float g, float b, float a) {
        clearChannels[0] = r;
        clearChannels[1] = g;
        clearChannels[2] = b;
        clearChannels[3] = a;
    }

    public void m_83947_(boolean setViewport) {
    }

    public void m_83970_() {
    }

    public void bindWrite(boolean setViewport) {
        m_83947_(setViewport);
    }

    public void unbindWrite() {
        m_83970_();
    }

    public void setClearColor(float r, float g, float b, float a) {
        m_83931_(r, g, b, a);
    }

    public int m_83975_() {
        return colorTextureId;
    }
}
