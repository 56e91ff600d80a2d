// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.pipeline.TextureTarget): only what is called.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        m_83941_(width, height, onOsx);
    }
}
