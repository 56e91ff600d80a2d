// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ChunkMap): only what is called.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    /** scanChunk: the stand-in stores no chunk files, so there is never anything to visit. */
    public CompletableFuture<Void> m_196358_(ChunkPos pos, StreamTagVisitor visitor) { return CompletableFuture.completedFuture(null); }
}
