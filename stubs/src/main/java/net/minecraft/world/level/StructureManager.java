// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.StructureManager): only what is called.
package net.minecraft.world.level;

public class StructureManager {
    public StructureManager() {}
}
