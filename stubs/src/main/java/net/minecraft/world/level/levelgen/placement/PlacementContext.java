// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.placement.PlacementContext): only what is called.
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

public record PlacementContext(WorldGenLevel level, ChunkGenerator generator, Optional<PlacedFeature> topFeature) {
    public int getHeight(Heightmap.Types heightmap, int x, int z) { return level.m_6924_(heightmap, x, z); }
    public int getMinBuildHeight() { return level.m_141937_(); }
}
