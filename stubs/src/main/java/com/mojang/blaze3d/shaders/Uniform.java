// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.shaders.Uniform): only what is called. Stores the values set.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final String name;
    private final float[] values = new float[16];

    public Uniform(String name) {
        this.name = name;
    }

    public void m_5985_(float x) {
        values[0] = x;
    }

    public void m_7971_(float x, float y) {
        values[0] = x;
        values[1] = y;
    }

    public float[] values() {
        return values.clone();
    }
}
