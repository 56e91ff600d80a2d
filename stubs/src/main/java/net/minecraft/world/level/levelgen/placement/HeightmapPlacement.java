// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.placement.HeightmapPlacement): minecraft:heightmap, the
// position moved to the heightmap's height of its column (none if that is the level's bottom).
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

public class HeightmapPlacement extends PlacementModifier {
    private final Heightmap.Types heightmap;

    public HeightmapPlacement(Heightmap.Types heightmap) { this.heightmap = heightmap; }

    @Override public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        int y = context.getHeight(heightmap, pos.m_123341_(), pos.m_123343_());
        return y > context.getMinBuildHeight() ? Stream.of(new BlockPos(pos.m_123341_(), y, pos.m_123343_())) : Stream.empty();
    }
}
