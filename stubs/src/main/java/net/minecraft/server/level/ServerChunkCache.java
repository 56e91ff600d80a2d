// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerChunkCache): only what is called.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import com.mojang.datafixers.util.Either;
import java.util.concurrent.CompletableFuture;
import javax.annotation.Nullable;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    final ServerLevel f_8329_;
    public final ChunkMap f_8325_ = new ChunkMap();
    @Nullable private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState generatorState;
    /** Region tickets held, by chunk (tickets keep nothing extra loaded here: a chunk loads when it is first read). */
    private final Map<ChunkPos, Set<Object>> tickets = new HashMap<>();
    /** The chunks loaded so far, packed: a chunk loads the first time one of its blocks is read or set, and stays loaded. */
    private final LongOpenHashSet loaded = new LongOpenHashSet();

    public ServerChunkCache(ServerLevel level, @Nullable ChunkGenerator generator, long seed) {
        this.f_8329_ = level;
        this.generator = generator;
        this.randomState = new RandomState(seed);
        this.generatorState = new ChunkGeneratorStructureState(randomState, seed);
    }

    @Override public ServerLevel m_7653_() { return f_8329_; }
    @Nullable public ChunkGenerator m_8481_() { return generator; }
    public RandomState m_214994_() { return randomState; }
    public ChunkGeneratorStructureState m_255415_() { return generatorState; }
    /** hasChunk: whether the chunk is loaded. */
    @Override public boolean m_5563_(int x, int z) { return loaded.contains(ChunkPos.m_45589_(x, z)); }
    /** Marks the chunk loaded; true when it was not loaded before. */
    boolean markLoaded(int x, int z) { return loaded.add(ChunkPos.m_45589_(x, z)); }
    /** getChunkFuture: the chunk is loaded (read) now, so the future is already complete with it. */
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int x, int z, ChunkStatus status, boolean load) {
        if (load) f_8329_.loadChunk(x, z);
        return CompletableFuture.completedFuture(Either.left(m_7131_(x, z)));
    }
    public ChunkMap m_196555_() { return f_8325_; }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.computeIfAbsent(pos, p -> new HashSet<>()).add(java.util.List.of(type, distance, value));
    }
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        Set<Object> held = tickets.get(pos);
        if (held != null && held.remove(java.util.List.of(type, distance, value)) && held.isEmpty()) tickets.remove(pos);
    }
}
