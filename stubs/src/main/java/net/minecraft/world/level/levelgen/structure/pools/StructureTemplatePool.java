// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool): only what sbs calls (no templates are modelled).
package net.minecraft.world.level.levelgen.structure.pools;

public class StructureTemplatePool {
    public StructureTemplatePool() {}
}
