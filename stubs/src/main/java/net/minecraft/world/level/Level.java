// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.Level): only what is called.
// An in-memory level: block states set in it (over a flat or empty base), block entities, and a list of entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));
    /** Top of the solid ground in a flat level. */
    public static final int FLAT_GROUND_Y = 63;

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    protected final boolean flat;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    /** The structure starts each chunk keeps, by packed chunk position. */
    private final Map<Long, Map<Structure, StructureStart>> structureStarts = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private final Scoreboard scoreboard = new Scoreboard();
    private static final Biome BIOME = Biome.plains();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    protected record ScheduledTick(BlockPos pos, Block block, long due) {}

    /** A client-side overworld (what ClientLevel starts as). */
    protected Level() { this(f_46428_, DimensionType.OVERWORLD, true, true); }

    /**
     * @param flat solid at y ≤ 63 (bedrock at the bottom row, stone above) and air above; otherwise empty (all air)
     */
    protected Level(ResourceKey<Level> dimension, DimensionType type, boolean clientSide, boolean flat) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.f_46443_ = clientSide;
        this.flat = flat;
    }

    // ---- identity, time, rules ----
    public ResourceKey<Level> m_46472_() { return dimension; }
    public DimensionType m_6042_() { return dimensionType; }
    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    /**
     * isDay here is a fixed window of day time, checked only in the overworld; the game derives it
     * from how dark the sky is, so rain and thunder never shorten the day in this stub.
     */
    public boolean m_46461_() { long t = dayTime % 24000L; return dimension == f_46428_ && (t < 12542L || t > 23460L); }
    /**
     * Only rain and sky access are checked; the game also needs the biome's precipitation at the
     * position to be rain, so here it rains on snowy ground too.
     */
    public boolean m_46758_(BlockPos pos) { return raining && m_45527_(pos); }
    public GameRules m_46469_() { return gameRules; }
    public WorldBorder m_6857_() { return worldBorder; }
    public Scoreboard m_6188_() { return scoreboard; }
    @Override public boolean m_5776_() { return f_46443_; }
    @Override @Nullable public MinecraftServer m_7654_() { return null; }

    // ---- heights ----
    @Override public int m_141937_() { return dimensionType.f_156647_(); }
    @Override public int m_141928_() { return dimensionType.f_156648_(); }

    // ---- blocks ----
    protected BlockState baseState(BlockPos pos) {
        if (!flat) return Blocks.f_50016_.m_49966_();
        int y = pos.m_123342_();
        if (y > FLAT_GROUND_Y) return Blocks.f_50016_.m_49966_();
        return y == m_141937_() ? Blocks.f_50752_.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    @Override public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        // The base state first: reading it may generate the chunk, whose decoration sets blocks in it.
        BlockState base = baseState(pos);
        BlockState state = blocks.get(pos);
        return state != null ? state : base;
    }

    /**
     * The flags argument is ignored: no neighbour updates, shape updates or client updates follow
     * any change, whatever bits the caller passes.
     */
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        BlockPos key = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        BlockState old = m_8055_(key);
        if (old == state) return false;
        if (state == baseState(key)) blocks.remove(key); else blocks.put(key, state);
        boolean sameBlock = old.m_60734_() == state.m_60734_();
        if (!sameBlock) old.m_60753_(this, key, state, false);
        if (state.m_155947_() && state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity be = blockEntities.get(key);
            if (be == null || !sameBlock) {
                be = entityBlock.m_142194_(key, state);
                if (be != null) { be.m_142339_(this); blockEntities.put(key, be); }
            } else {
                be.m_155250_(state);
            }
        } else if (!sameBlock) {
            BlockEntity gone = blockEntities.remove(key);
            if (gone != null) gone.m_7651_();
        }
        if (!sameBlock && !f_46443_) state.m_60696_(this, key, old, false);
        return true;
    }
    @Override public boolean m_7471_(BlockPos pos, boolean moving) {
        // The spot always becomes air; the game sets the block its fluid state stands for, so a
        // waterlogged block leaves water behind there but not here.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
    public boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        // Drops one item of the block itself rather than its loot-table drops, and plays no break
        // particles or sound as the game does.
        if (drop && !state.m_60734_().properties().noLootTable()) Block.m_49840_(this, pos, new ItemStack(state.m_60734_()));
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }
    public void m_46747_(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.m_7651_();
    }
    /** blockEvent: the block at pos takes the event at once (the game's server runs them at the end of its tick). */
    public void m_7696_(BlockPos pos, Block block, int id, int param) {
        BlockState state = m_8055_(pos);
        if (state.m_60713_(block)) state.m_60677_(this, pos, id, param);
    }
    /** Block entities held in this level (the stand-in ticks these on the server). */
    public List<BlockEntity> blockEntities() { return new ArrayList<>(blockEntities.values()); }

    @Override public void m_186460_(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.m_7949_(), block, gameTime + Math.max(1, delay)));
    }

    public boolean m_46749_(BlockPos pos) { return !m_151570_(pos); }
    /**
     * Every position counts as loaded in this stub, as does every range in the method below; the
     * game asks its loaded chunks.
     */
    public boolean m_46805_(BlockPos pos) { return true; }
    public boolean m_46832_(BlockPos from, BlockPos to) { return true; }
    /** The map the chunk keeps its structure starts in. */
    public Map<Structure, StructureStart> structureStarts(ChunkPos pos) { return structureStarts.computeIfAbsent(pos.m_45588_(), key -> new HashMap<>()); }
    /**
     * Builds a new chunk object on each call, where the game hands back the chunk it has loaded.
     */
    public LevelChunk m_6325_(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }
    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    public ChunkAccess m_46865_(BlockPos pos) { return m_46745_(pos); }

    @Override public int m_6924_(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            BlockState state = m_8055_(pos.m_122178_(x, y, z));
            if (type.m_64299_().test(state)) return y + 1;
        }
        return m_141937_();
    }
    public boolean m_45527_(BlockPos pos) { return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()); }
    public int m_46803_(BlockPos pos) {
        int light = m_45527_(pos) ? (m_46461_() ? 15 : 4) : 0;
        return Math.max(light, m_8055_(pos).m_60791_());
    }

    /** No block with a collision box, and no border, overlaps the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        // Only block collision shapes are tested; the world border and other entities never block
        // the box here, unlike the game, which checks both.
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.floor(box.f_82291_);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.floor(box.f_82292_);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.floor(box.f_82293_);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            pos.m_122178_(x, y, z);
            BlockState state = m_8055_(pos);
            if (state.m_60795_()) continue;
            var shape = state.m_60812_(this, pos);
            for (AABB part : shape.m_83299_()) if (part.m_82386_(x, y, z).m_82381_(box)) return false;
        }
        return true;
    }
    public boolean m_45772_(AABB box) { return m_45756_(null, box); }
    public boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); }
    public boolean m_46855_(AABB box) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (!m_6425_(pos.m_122178_(x, y, z)).m_76178_()) return true;
        return false;
    }
    /**
     * Only the world border limits interaction; no spawn protection is applied, unlike the game's
     * server level.
     */
    public boolean m_7966_(Player player, BlockPos pos) { return m_6857_().m_61937_(pos); }

    /**
     * Every position has the same plains-like biome.
     */
    public Holder<Biome> m_204166_(BlockPos pos) { return Holder.m_205709_(BIOME); }

    public RegistryAccess m_9598_() { return RegistryAccess.f_243945_; }

    private final ChunkSource chunkSource = new ChunkSource() {
        @Override public Level m_7653_() { return Level.this; }
    };
    public ChunkSource m_7726_() { return chunkSource; }

    /** The collision shapes (in world coordinates) of blocks overlapping the box. */
    public Iterable<VoxelShape> m_186434_(@Nullable Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.f_82288_); x <= (int) Math.floor(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y <= (int) Math.floor(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z <= (int) Math.floor(box.f_82293_); z++) {
                    BlockState state = m_8055_(pos.m_122178_(x, y, z));
                    if (state.m_60795_()) continue;
                    List<AABB> parts = new ArrayList<>();
                    for (AABB part : state.m_60812_(this, pos).m_83299_()) {
                        AABB moved = part.m_82386_(x, y, z);
                        if (moved.m_82381_(box)) parts.add(moved);
                    }
                    if (!parts.isEmpty()) out.add(new VoxelShape(parts));
                }
        return out;
    }

    // ---- entities ----
    @Override public boolean m_7967_(Entity entity) {
        if (entities.contains(entity)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        entity.onAddedToWorld();
        return true;
    }
    /** Takes removed entities, and entities now in another level, out of this one (Forge's onRemovedFromWorld, then EntityLeaveLevelEvent). */
    protected void purgeEntities() {
        List<Entity> gone = new ArrayList<>();
        for (Entity e : entities) if (e.m_213877_() || e.m_9236_() != this) gone.add(e);
        for (Entity e : gone) {
            entities.remove(e);
            e.onRemovedFromWorld();
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        }
    }
    /** Every entity in this level (a copy). */
    public List<Entity> allEntities() { return new ArrayList<>(entities); }

    @Nullable public Entity m_6815_(int id) {
        for (Entity e : entities) if (e.m_19879_() == id) return e;
        return null;
    }
    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (!type.isInstance(e) || e.m_213877_()) continue;
            T t = type.cast(e);
            if (e.m_20191_().m_82381_(box) && filter.test(t)) out.add(t);
        }
        return out;
    }
    @Override public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (e == except || e.m_213877_()) continue;
            if (e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        }
        return out;
    }
    @Override public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.m_213877_()) out.add(p);
        return out;
    }
    @Nullable public Player m_46003_(UUID uuid) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    // ---- effects: sounds are not played but the last 256 played here are kept in order; particles are not shown ----
    public final List<SoundEvent> sounds = new ArrayList<>();
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(player, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch);
    }
    /** playSound: Forge's sound event may cancel the sound or change it before it is played. */
    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        PlayLevelSoundEvent.AtPosition event = new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), Holder.m_205709_(sound), source, volume, pitch);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getSound() == null) return;
        synchronized (sounds) { if (sounds.size() >= 256) sounds.remove(0); sounds.add(event.getSound().m_203334_()); }
    }

    /** explode: Forge's start event may cancel it; the entities it reaches are hurt (the stand-in breaks no blocks, whatever the interaction). */
    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        if (!MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion))) explosion.m_46061_();
        return explosion;
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void m_7107_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    /**
     * Does nothing, so no client is told of a changed block.
     */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    @Override public void close() {}
    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]"; }
}
