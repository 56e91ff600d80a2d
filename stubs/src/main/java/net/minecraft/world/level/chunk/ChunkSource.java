// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.ChunkSource): only what is called.
// The stand-in's levels hold blocks in one map: a chunk is a view made on demand. A client level has every chunk;
// the server's chunk cache answers which chunks are loaded.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public abstract class ChunkSource implements AutoCloseable {
    public abstract Level m_7653_();

    /** getChunkNow: the chunk when it is loaded, else null (nothing is loaded by asking). */
    @Nullable public LevelChunk m_7131_(int x, int z) { return m_5563_(x, z) ? new LevelChunk(m_7653_(), new ChunkPos(x, z)) : null; }
    public boolean m_5563_(int x, int z) { return true; }

    @Override public void close() {}
}
