// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.ShaderInstance): only what is called. No GL program.
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    @Override
    public void close() {
    }
}
