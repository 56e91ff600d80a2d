// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.StructureSpawnOverride): the value type of a
// structure's "spawn_overrides"; the stand-in spawns no structure mobs, so none is modelled or decoded.
package net.minecraft.world.level.levelgen.structure;

public final class StructureSpawnOverride {
    private StructureSpawnOverride() {}
}
