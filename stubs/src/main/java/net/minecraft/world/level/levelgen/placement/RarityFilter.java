// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.placement.RarityFilter): minecraft:rarity_filter, one in "chance".
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class RarityFilter extends PlacementFilter {
    private final int chance;

    public RarityFilter(int chance) { this.chance = chance; }

    @Override protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        return random.m_188501_() < 1.0F / (float) chance;
    }
}
