// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.EffectInstance): only what is called.
// Uniforms are created on first use and keep the values set on them.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.Uniform;

public class EffectInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public EffectInstance(String name) {
        this.name = name;
    }

    public Uniform m_108960_(String uniform) {
        return uniforms.computeIfAbsent(uniform, Uniform::new);
    }

    @Override
    public void close() {
    }
}
