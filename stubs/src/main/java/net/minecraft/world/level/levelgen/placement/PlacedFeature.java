// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.placement.PlacedFeature): a configured feature and its
// placement modifiers (data/<ns>/worldgen/placed_feature).
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {
    /**
     * placeWithBiomeCheck: the origin goes through each modifier in turn (each position may become none, one or more), and
     * the feature is placed at every position left; true if any placed.
     */
    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        PlacementContext context = new PlacementContext(level, generator, Optional.of(this));
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : placement) positions = positions.flatMap(pos -> modifier.getPositions(context, random, pos));
        ConfiguredFeature<?, ?> configured = feature.m_203334_();
        return positions.map(pos -> configured.place(level, generator, random, pos)).reduce(false, Boolean::logicalOr);
    }
}
