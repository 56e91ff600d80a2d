// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.ChunkSource): only what sbs calls.
// The stand-in's levels hold blocks in one map, so every chunk is present: chunks are views made on demand.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public abstract class ChunkSource implements AutoCloseable {
    public abstract Level m_7653_();

    @Nullable public LevelChunk m_7131_(int x, int z) { return new LevelChunk(m_7653_(), new ChunkPos(x, z)); }
    public boolean m_5563_(int x, int z) { return true; }

    @Override public void close() {}
}
