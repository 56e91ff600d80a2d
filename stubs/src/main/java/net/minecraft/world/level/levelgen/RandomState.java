// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.RandomState): only what sbs calls.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final long seed;

    public RandomState(long seed) { this.seed = seed; }

    public long seed() { return seed; }
}
