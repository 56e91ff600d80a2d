// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerLevel): only what is called.
// Each tick: time, scheduled block ticks, block entity tickers, then every entity (vehicles first, passengers through them).
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    @Nullable private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private BlockPos spawnPos = new BlockPos(0, Level.FLAT_GROUND_Y + 1, 0);

    /**
     * @param flat the flat overworld shape (solid at y ≤ 63); otherwise the level starts empty
     * @param generator the dimension's generator: when given, it fills each chunk the first time the chunk is read (a flat
     *                  level keeps its flat shape: its generator only answers heights)
     */
    public ServerLevel(@Nullable MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, boolean flat, long seed, @Nullable ChunkGenerator generator) {
        super(dimension, type, false, flat);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator, seed);
        this.dataStorage = new DimensionDataStorage(server == null ? null : dataFolder(server, dimension));
    }

    private static File dataFolder(MinecraftServer server, ResourceKey<Level> dimension) {
        File root = server.m_129843_(LevelResource.f_78182_).toFile();
        if (dimension == Level.f_46428_) return new File(root, "data");
        var id = dimension.m_135782_();
        return new File(root, "dimensions/" + id.m_135827_() + "/" + id.m_135815_() + "/data");
    }

    @Override @Nullable public MinecraftServer m_7654_() { return server; }
    @Override public ServerChunkCache m_7726_() { return chunkSource; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    @Override public ServerLevel m_6018_() { return this; }
    @Override public long m_7328_() { return seed; }
    /** getBiome: the biome the generator's biome source gives at the position's quart (the level's own when it has no generator). */
    @Override public Holder<Biome> m_204166_(BlockPos pos) {
        ChunkGenerator generator = chunkSource.m_8481_();
        if (generator == null) return super.m_204166_(pos);
        return generator.m_62218_().m_203407_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2, new Climate.Sampler());
    }
    @Override public RegistryAccess m_9598_() { return server != null ? server.m_206579_() : RegistryAccess.f_243945_; }

    /** Game rules are the server's: every dimension shares the overworld's. */
    @Override public GameRules m_46469_() {
        if (server != null && m_46472_() != Level.f_46428_) {
            ServerLevel overworld = server.m_129783_();
            if (overworld != null && overworld != this) return overworld.m_46469_();
        }
        return super.m_46469_();
    }

    /** The scoreboard is the server's: every dimension shares the overworld's. */
    @Override public Scoreboard m_6188_() {
        if (server != null && m_46472_() != Level.f_46428_) {
            ServerLevel overworld = server.m_129783_();
            if (overworld != null && overworld != this) return overworld.m_6188_();
        }
        return super.m_6188_();
    }

    public BlockPos m_220360_() { return spawnPos; }

    // ---- loading: a chunk loads the first time one of its blocks is read or set (the generator fills it then, starts
    // its structures when the world generates structures, placing their pieces, and decorates it), and Forge's
    // ChunkEvent.Load follows; the stand-in keeps no chunk files, so each chunk it loads is a new one ----
    @Override public BlockState m_8055_(BlockPos pos) {
        if (!m_151570_(pos)) loadChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return super.m_8055_(pos);
    }

    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (!m_151570_(pos)) loadChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return super.m_7731_(pos, state, flags);
    }

    /** Loads the chunk if it is not loaded yet. */
    public void loadChunk(int cx, int cz) {
        if (!chunkSource.markLoaded(cx, cz)) return;
        ChunkGenerator generator = chunkSource.m_8481_();
        if (generator != null && !flat && !generated.containsKey(ChunkPos.m_45589_(cx, cz))) generate(generator, cx, cz);
        LevelChunk chunk = new LevelChunk(this, new ChunkPos(cx, cz));
        if (generator != null && server != null && server.m_129910_().m_246337_().m_247749_()) {
            generator.m_255037_(m_9598_(), chunkSource.m_255415_(), null, chunk, server.getStructureManager());
            for (StructureStart start : chunk.getAllStarts().values()) start.placeInWorld(this);
        }
        if (generator != null) generator.m_213609_(this, chunk, null);
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
    }

    // ---- generation: the chunk generator fills a chunk the first time it is read ----
    private final Map<Long, BlockState[]> generated = new HashMap<>();

    @Override protected BlockState baseState(BlockPos pos) {
        ChunkGenerator generator = chunkSource.m_8481_();
        if (generator == null || flat) return super.baseState(pos);
        int cx = pos.m_123341_() >> 4, cz = pos.m_123343_() >> 4;
        BlockState[] chunk = generated.get(ChunkPos.m_45589_(cx, cz));
        if (chunk == null) chunk = generate(generator, cx, cz);
        BlockState state = chunk[index(pos)];
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    private int index(BlockPos pos) {
        return ((pos.m_123342_() - m_141937_()) * 16 + (pos.m_123343_() & 15)) * 16 + (pos.m_123341_() & 15);
    }

    private BlockState[] generate(ChunkGenerator generator, int cx, int cz) {
        BlockState[] chunk = new BlockState[16 * 16 * m_141928_()];
        generated.put(ChunkPos.m_45589_(cx, cz), chunk);
        ChunkAccess proto = new ChunkAccess(new ChunkPos(cx, cz)) {
            @Override public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
                if (m_151570_(pos)) return null;
                BlockState old = m_8055_(pos);
                chunk[index(pos)] = state;
                return old;
            }
            @Override public BlockState m_8055_(BlockPos pos) {
                BlockState state = m_151570_(pos) ? null : chunk[index(pos)];
                return state != null ? state : Blocks.f_50016_.m_49966_();
            }
            @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return null; }
            @Override public int m_141928_() { return ServerLevel.this.m_141928_(); }
            @Override public int m_141937_() { return ServerLevel.this.m_141937_(); }
        };
        generator.m_213974_(Runnable::run, null, chunkSource.m_214994_(), null, proto).join();
        return chunk;
    }

    // ---- entities ----
    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p && !p.m_213877_()) out.add(p);
        return out;
    }
    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : m_6907_()) if (filter.test(p)) out.add(p);
        return out;
    }
    public Iterable<Entity> m_8583_() { return new ArrayList<>(entities); }
    @Nullable public Entity m_8791_(UUID uuid) {
        for (Entity e : entities) if (e.m_20148_().equals(uuid)) return e;
        return null;
    }
    @Override public boolean m_7967_(Entity entity) {
        if (!super.m_7967_(entity)) return false;
        updateTracking();
        return true;
    }

    // ---- tracking (ChunkMap's tracked entities): a player in this level tracks each other entity within the entity
    // type's tracking range (in chunks, at most the view distance less one chunk), measured across; updated when an
    // entity joins and after each tick's moves ----
    private static final int VIEW_DISTANCE = 10;
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();

    private void updateTracking() {
        List<ServerPlayer> players = m_6907_();
        for (Iterator<Map.Entry<Entity, Set<ServerPlayer>>> it = seenBy.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Entity, Set<ServerPlayer>> entry = it.next();
            if (!entry.getKey().m_213877_() && entry.getKey().m_9236_() == this) continue;
            it.remove();
            for (ServerPlayer player : entry.getValue()) entry.getKey().m_6452_(player);
        }
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.m_213877_() || entity.m_9236_() != this) continue;
            Set<ServerPlayer> seen = seenBy.computeIfAbsent(entity, e -> new HashSet<>());
            for (ServerPlayer player : players) {
                if (player == entity || !inTrackingRange(entity, player) || !seen.add(player)) continue;
                entity.m_6457_(player);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            }
            for (ServerPlayer player : new ArrayList<>(seen)) {
                if (players.contains(player) && inTrackingRange(entity, player)) continue;
                seen.remove(player);
                entity.m_6452_(player);
            }
        }
    }

    /** The players tracking the entity. */
    public List<ServerPlayer> trackers(Entity entity) { return new ArrayList<>(seenBy.getOrDefault(entity, Set.of())); }

    private static boolean inTrackingRange(Entity entity, ServerPlayer player) {
        int chunks = entity.m_6095_() == null ? 5 : entity.m_6095_().m_20681_();
        double range = Math.min(chunks * 16, (VIEW_DISTANCE - 1) * 16);
        double dx = player.m_20185_() - entity.m_20185_(), dz = player.m_20189_() - entity.m_20189_();
        return dx * dx + dz * dz <= range * range;
    }

    /** Particles are not drawn; answers how many players in this level would have been sent them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return m_6907_().size();
    }

    // ---- ticking ----
    public void m_8793_(BooleanSupplier haveTime) {
        gameTime++;
        if (m_46469_().m_46207_(GameRules.f_46140_)) dayTime++;
        tickBlocks();
        tickBlockEntities();
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.m_213877_() || entity.m_9236_() != this || entity.m_20159_()) continue;
            m_8647_(entity);
        }
        purgeEntities();
        updateTracking();
    }

    private void tickBlocks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.due() <= gameTime) { due.add(t); it.remove(); }
        }
        for (ScheduledTick t : due) {
            BlockState state = m_8055_(t.pos());
            if (state.m_60713_(t.block())) state.m_222963_(this, t.pos(), f_46441_);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntities() {
        for (BlockEntity be : blockEntities()) {
            if (be.m_58901_()) continue;
            BlockState state = m_8055_(be.m_58899_());
            if (!(state.m_60734_() instanceof EntityBlock block)) continue;
            BlockEntityTicker ticker = block.m_142354_(this, state, (BlockEntityType) be.m_58903_());
            if (ticker != null) ticker.m_155252_(this, be.m_58899_(), state, be);
        }
    }

    public void m_8647_(Entity entity) {
        entity.m_8119_();
        for (Entity passenger : new ArrayList<>(entity.m_20197_())) m_8662_(entity, passenger);
    }

    private void m_8662_(Entity vehicle, Entity passenger) {
        if (passenger.m_213877_() || passenger.m_20202_() != vehicle) {
            passenger.m_8127_();
            return;
        }
        passenger.m_8119_();
        for (Entity next : new ArrayList<>(passenger.m_20197_())) m_8662_(passenger, next);
    }

    /** Stand-in helper: the time level.dat keeps (in the game every level reads it from the overworld's level data). */
    public void setTime(long gameTime, long dayTime) { this.gameTime = gameTime; this.dayTime = dayTime; }

    /** Writes this level's saved data to the world folder. */
    public void save() { dataStorage.m_78151_(); }
}
