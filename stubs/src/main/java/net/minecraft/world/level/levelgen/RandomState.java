// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.RandomState): only what is called.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final long seed;

    public RandomState(long seed) { this.seed = seed; }

    public long seed() { return seed; }

    /** sampler: the climate sampler biome sources are asked with. */
    public Climate.Sampler m_224579_() { return new Climate.Sampler(); }
}
