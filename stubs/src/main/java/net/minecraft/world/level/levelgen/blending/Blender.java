// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.blending.Blender): only what sbs calls.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    protected Blender() {}

}
