// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.placement.InSquarePlacement): minecraft:in_square, a random
// column of the 16 x 16 from the position.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class InSquarePlacement extends PlacementModifier {
    @Override public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        int x = random.m_188503_(16) + pos.m_123341_();
        int z = random.m_188503_(16) + pos.m_123343_();
        return Stream.of(new BlockPos(x, pos.m_123342_(), z));
    }
}
