/*
 * Repairs chunks of the QuantumTravel.CHAMBER dimension once each, spread over server ticks. A
 * chunk-load listener queues each loaded chunk not yet in the level's saved set of repaired
 * chunks. The end-of-tick handler drains that queue up to a configured budget and hands each chunk
 * it can fetch to repair. repair puts casing in place of blocks the maze generator marks as iron,
 * retires end links on door entities in the chunk, and records the chunk so later loads skip it.
 */
package net.milator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "sbs")
public final class QuantumBalance {
    /**
     * Key under which each level stores its set of packed positions of repaired chunks.
     */
    static final String DONE = "sbs_quantum_balance_0721";

    /**
     * A packed chunk position in this set means repair has already run for that chunk and must not
     * run again.
     */
    static final class Progress extends SavedData {
        final Set<Long> chunks = new HashSet<>();
        static Progress load(CompoundTag tag) {
            Progress p = new Progress();
            // Rebuilds the set from the long array that m_7176_ writes under "chunks", so both
            // methods must keep the same key and element type.
            for (long value : tag.m_128467_("chunks")) p.chunks.add(value);
            return p;
        }
        @Override public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128388_("chunks", chunks.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }
    }

    static Progress progress(ServerLevel level) {
        return level.m_8895_().m_164861_(Progress::load, Progress::new, DONE);
    }

    /**
     * Packed positions awaiting repair, oldest first; the linked set ignores a chunk queued again
     * while it is still waiting. Only server-thread code touches it, and being static it outlives
     * a server unless stop clears it.
     */
    static final Set<Long> WAITING = new LinkedHashSet<>();

    @SubscribeEvent
    public static void load(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(QuantumTravel.CHAMBER)
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        // Queue the chunk on the server thread if it has not been repaired yet
        level.m_7654_().execute(() -> {
            // WAITING is an unsynchronised set, so the check and add are deferred to the server
            // thread where tick also drains it; a chunk already recorded is never queued.
            if (!progress(level).chunks.contains(chunk.m_7697_().m_45588_())) WAITING.add(chunk.m_7697_().m_45588_());
        });
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // With a budget of 4 and 10 queued chunks the queue empties over three ticks, taking 4, 4
        // and 2; the budget is read again on each pass, and a value of 0 or less repairs nothing.
        if (event.phase != TickEvent.Phase.END || WAITING.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerLevel level = server.m_129880_(QuantumTravel.CHAMBER);
        if (level == null) return;
        // Repair at most the configured number of queued chunks per tick
        for (int budget = 0; budget < ServerConfig.i(ServerConfig.QUANTUM_BUDGET) && !WAITING.isEmpty(); budget++) {
            Iterator<Long> iterator = WAITING.iterator();
            long packed = iterator.next();
            // The entry is removed before the lookup, so a chunk that cannot be fetched is dropped
            // unrecorded and gets queued again the next time it loads.
            iterator.remove();
            ChunkPos pos = new ChunkPos(packed);
            LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (chunk != null) repair(level, chunk);
        }
    }

    /**
     * Returns the number of replaced blocks, or 0 with no changes when the level is not the
     * chamber, the chunk is already recorded, or the generator is not a QuantumMazeGenerator; this
     * makes a second call on the same chunk a no-op.
     */
    static int repair(ServerLevel level, LevelChunk chunk) {
        if (!level.m_46472_().equals(QuantumTravel.CHAMBER)
                || progress(level).chunks.contains(chunk.m_7697_().m_45588_())
                || !(level.m_7726_().m_8481_() instanceof QuantumMazeGenerator maze)) {
            return 0;
        }
        int changed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minX = chunk.m_7697_().m_45604_(), minZ = chunk.m_7697_().m_45605_();
        // Replace iron left by the maze generator with casing
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Only heights 65 to 87 inclusive are scanned, so each chunk checks 16 × 16 × 23 =
                // 5888 positions.
                for (int y = 65; y <= 87; y++) {
                    pos.m_122178_(minX + x, y, minZ + z);
                    if (maze.wasIron(pos.m_123341_(), y, pos.m_123343_()) && chunk.m_8055_(pos).m_60713_(Blocks.f_50075_)) {
                        level.m_7731_(pos, QuantumContent.CASING.get().m_49966_(), 2);
                        changed++;
                    }
                }
            }
        }
        // Iterates a copy of the chunk's block entities so that retireEndLink may alter them
        // without disturbing the loop.
        for (BlockEntity entity : List.copyOf(chunk.m_62954_().values())) {
            if (entity instanceof QuantumDoorEntity door) QuantumTravel.retireEndLink(door);
        }
        // The chunk is recorded even when nothing changed, and the record is flagged so the new
        // entry is saved with the level.
        Progress progress = progress(level);
        progress.chunks.add(chunk.m_7697_().m_45588_());
        progress.m_77762_();
        return changed;
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Without this, queued positions would carry into the next server started in the same
        // process.
        WAITING.clear();
    }
}
