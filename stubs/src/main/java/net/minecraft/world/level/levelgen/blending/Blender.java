// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.blending.Blender): only what is called.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    protected Blender() {}

}
