// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.placement.BiomeFilter): minecraft:biome, kept only where
// the level's biome at the position has the placed feature.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class BiomeFilter extends PlacementFilter {
    @Override protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        PlacedFeature feature = context.topFeature().orElseThrow(() -> new IllegalStateException("Tried to biome check an unregistered feature"));
        return context.level().m_204166_(pos).m_203334_().m_47536_().hasFeature(feature);
    }
}
