// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.texture.AbstractTexture): only what is called.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private static int nextId = 1;
    protected int f_117950_ = -1;

    public void m_117964_() {
        f_117950_ = -1;
    }

    @Override
    public void close() {
    }
}
