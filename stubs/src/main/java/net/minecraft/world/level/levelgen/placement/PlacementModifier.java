// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.placement.PlacementModifier): only what is called.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class PlacementModifier {
    public abstract Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos);
}
