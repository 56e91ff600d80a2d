// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.ChunkGeneratorStructureState): only what is called.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;

    public ChunkGeneratorStructureState(RandomState randomState, long levelSeed) { this.randomState = randomState; this.levelSeed = levelSeed; }

    public RandomState m_255046_() { return randomState; }
    public long m_254887_() { return levelSeed; }
}
