/*
 * Runs a pocket dimension of per-player chambers that players enter and leave only through mirror
 * surfaces. Entering begins in open, which binds the aimed wall to the player's saved Entry, loads
 * the chamber chunks and places a one-way pane into it. Leaving goes through an exit pane made by
 * activate or portableExit, or through the return block handled by useReturn. The static maps hold
 * the live state on the server thread and are cleared in stop; the Entry records persist in
 * History. Dimension events refuse exits unless a permit counter is raised around the mod's own
 * moves or the player stands at a valid return pane.
 */
package net.milator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "sbs")
public final class MirrorRealmService {
    /**
     * Key of the realm dimension; inside() compares an entity's level key with it, and most
     * handlers do nothing outside it.
     */
    public static final ResourceKey<Level> REALM = ResourceKey.m_135785_(Registries.f_256858_,
        new ResourceLocation("sbs:mirror_realm"));
    static final String BOUND = "sbs_mirror_bound";
    static final String RETURN = "sbs_mirror_return";
    static final String BED = "sbs_mirror_original_spawn";
    /**
     * Panes this service created, keyed by surface id and kept in insertion order; overlap and
     * validReturn read it together with MirrorService.SURFACES.
     */
    static final Map<UUID, MirrorService.Surface> SURFACES = new LinkedHashMap<>();
    /**
     * At most one entry pane per player; putting a new one returns the old one, which the callers
     * pass to remove.
     */
    static final Map<UUID, MirrorService.Surface> ENTRANCES = new HashMap<>();
    /**
     * At most one portable exit pane per player opened from inside the realm.
     */
    static final Map<UUID, MirrorService.Surface> TEMP_EXITS = new HashMap<>();
    /**
     * Live exit and reflection panes per chamber owner; each is closed by tick once its expires
     * tick passes unless something refreshes it.
     */
    static final Map<UUID, Active> ACTIVE = new LinkedHashMap<>();
    /**
     * Owners whose landing lookup is still running; activate checks it so a chamber is never
     * located twice at once and counts it against the room limit.
     */
    static final Set<UUID> LOADING = new HashSet<>();
    /**
     * Landing level and foot position for each exit pane id, which validReturn checks again before
     * allowing a departure.
     */
    static final Map<UUID, ExitPoint> EXIT_POINTS = new HashMap<>();
    record ExitPoint(ServerLevel world, Vec3 foot) {}
    /**
     * Overworld tick at which each player's asynchronous open or return started; callbacks compare
     * it with their own value to drop stale results, and tick discards stamps older than 400
     * ticks.
     */
    static final Map<UUID, Long> PENDING = new HashMap<>();
    // Per-thread count of dimension changes the mod itself has started for a player.
    static final ThreadLocal<Map<UUID, Integer>> PERMITS = ThreadLocal.withInitial(HashMap::new);
    /**
     * Owner of the entry pane a player is passing through, copied into the RETURN tag on arrival
     * and cleared when the last permit ends.
     */
    static final Map<UUID, UUID> ARRIVING = new HashMap<>();

    /**
     * Persistent record of one owner's chamber: its grid index, the origin wall and face, the foot
     * position in front of that wall, and the players still inside.
     */
    public static final class Entry {
        UUID owner; int index; ResourceKey<Level> source;
        BlockPos wall; Direction face; Vec3 foot;
        final Set<UUID> visitors = new HashSet<>();
        // Chambers sit on a grid 256 wide, 64 blocks apart.
        public BlockPos door() { return new BlockPos(8 + Math.floorMod(index, 256) * 64, 66, 16 + Math.floorDiv(index, 256) * 64); }
        public BlockPos spawn() { return door().m_122013_(2).m_7495_(); }
    }

    /**
     * World save data holding every Entry by owner plus the next free chamber index.
     */
    public static final class History extends SavedData {
        int next;
        final Map<UUID, Entry> entries = new LinkedHashMap<>();
        /**
         * Rebuilds the history from a tag, skipping any damaged record instead of failing; next is
         * clamped to zero or more.
         */
        public static History load(CompoundTag nbt) {
            var history = new History(); history.next = Math.max(0, nbt.m_128451_("next"));
            for (var raw : nbt.m_128437_("entries", 10)) try {
                var tag = (CompoundTag) raw; var entry = new Entry();
                entry.owner = tag.m_128342_("owner"); entry.index = tag.m_128451_("index");
                // Only indexes 0 to 65535 fill the 256 by 256 grid, matching the cap in bind.
                if (entry.index < 0 || entry.index >= 65536) continue;
                entry.source = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("source")));
                entry.wall = BlockPos.m_122022_(tag.m_128454_("wall")); entry.face = Direction.m_122376_(tag.m_128451_("face"));
                // A vertical face could not be a wall origin, so such records are dropped.
                if (entry.face.m_122434_() == Direction.Axis.Y) continue;
                entry.foot = new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"));
                // The squared length is finite only if every coordinate is, so this single test
                // rejects NaN or infinite feet.
                if (!Double.isFinite(entry.foot.m_82556_())) continue;
                // A bad visitor string loses only that visitor, not the whole entry.
                for (var value : tag.m_128437_("visitors", 8)) try { entry.visitors.add(UUID.fromString(value.m_7916_())); } catch (IllegalArgumentException ignored) {}
                history.entries.put(entry.owner, entry);
            } catch (RuntimeException ignored) {}
            return history;
        }
        /**
         * Writes the fields read by load under the same keys; the foot goes out as three doubles
         * and visitors as UUID strings.
         */
        public CompoundTag m_7176_(CompoundTag nbt) {
            nbt.m_128405_("next", next); var list = new ListTag();
            for (var entry : entries.values()) {
                var tag = new CompoundTag(); tag.m_128362_("owner", entry.owner); tag.m_128405_("index", entry.index);
                tag.m_128359_("source", entry.source.m_135782_().toString()); tag.m_128356_("wall", entry.wall.m_121878_());
                tag.m_128405_("face", entry.face.m_122411_()); tag.m_128347_("x", entry.foot.f_82479_);
                tag.m_128347_("y", entry.foot.f_82480_); tag.m_128347_("z", entry.foot.f_82481_);
                var visitors = new ListTag(); entry.visitors.forEach(u -> visitors.add(StringTag.m_129297_(u.toString())));
                tag.m_128365_("visitors", visitors); list.add(tag);
            }
            nbt.m_128365_("entries", list); return nbt;
        }
    }

    /**
     * Runtime state of a chamber whose exit is open: the exit pane in the realm, an optional
     * reflection pane, the resolved landing and the tick after which tick closes it.
     */
    static final class Active {
        final Entry entry; MirrorService.Surface exit, reflection; Vec3 landing; ServerLevel target; long expires;
        Active(Entry entry) { this.entry = entry; }
    }

    /**
     * Uses the overworld game time, so every timestamp in PENDING and expires shares one clock.
     */
    static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }
    public static boolean inside(Entity entity) { return entity.m_9236_().m_46472_().equals(REALM); }
    /**
     * Loads or creates the single History stored in the overworld's data storage.
     */
    static History history(MinecraftServer server) { return server.m_129783_().m_8895_().m_164861_(History::load, History::new, "sbs_mirror_realm"); }
    static void say(ServerPlayer player, String message) { ShowtimePower.tell(player, message); }
    public static boolean live(UUID player) { return SURFACES.containsKey(player); }
    /**
     * Counts panes across both services so one config cap covers them all.
     */
    static int controlledCount() { return MirrorService.SURFACES.size() + ENTRANCES.size() + TEMP_EXITS.size(); }
    /**
     * A player who already owns a pane of this kind may always replace it; otherwise a new pane
     * needs the shared count to be under the cap.
     */
    static boolean space(ServerPlayer player, boolean exit) { return (exit ? TEMP_EXITS : ENTRANCES).containsKey(player.m_20148_()) || controlledCount() < ServerConfig.i(ServerConfig.MIRROR_WORLD); }
    /**
     * Two panes clash when they share a level, face almost the same way (normal dot product above
     * 0.99) and have centres less than the square root of 5, about 2.24 blocks, apart; ignored
     * lets a player replace their own pane.
     */
    static boolean overlap(MirrorService.Surface candidate, MirrorService.Surface ignored) {
        List<MirrorService.Surface> all = new ArrayList<>(MirrorService.SURFACES.values()); all.addAll(SURFACES.values());
        for (var existing : all)
            if (existing != ignored && existing.level == candidate.level && existing.normal.m_82526_(candidate.normal) > 0.99
                    && existing.center.m_82557_(candidate.center) < 5.0) return true;
        return false;
    }
    /**
     * True while the mod has an unfinished move open for this player on the current thread.
     */
    public static boolean authorized(ServerPlayer player) { return PERMITS.get().getOrDefault(player.m_20148_(), 0) > 0; }

    /**
     * Stores the player's current respawn point before they first enter the realm, and only once,
     * so depart can restore it; the guard passes only when the argument is the realm key and the
     * player is still outside it.
     */
    public static void rememberBed(ServerPlayer player, ResourceKey<Level> fromDimension) {
        if (!fromDimension.equals(REALM) || inside(player) || player.getPersistentData().m_128441_(BED)) return;
        var tag = new CompoundTag(); tag.m_128359_("dimension", player.m_8963_().m_135782_().toString());
        tag.m_128379_("has", player.m_8961_() != null);
        if (player.m_8961_() != null) tag.m_128356_("position", player.m_8961_().m_121878_());
        tag.m_128350_("angle", player.m_8962_()); tag.m_128379_("forced", player.m_8964_());
        player.getPersistentData().m_128365_(BED, tag);
    }

    /**
     * Each permit must be matched by one endPortal call; the counter allows nested moves.
     */
    static void permit(ServerPlayer player) { PERMITS.get().merge(player.m_20148_(), 1, Integer::sum); }
    /**
     * Lowers the permit count, and at one or below also drops the key and the ARRIVING record so
     * that no stale entry remains.
     */
    public static void endPortal(ServerPlayer player) {
        var values = PERMITS.get();
        int count = values.getOrDefault(player.m_20148_(), 0);
        if (count <= 1) { values.remove(player.m_20148_()); ARRIVING.remove(player.m_20148_()); }
        else values.put(player.m_20148_(), count - 1);
    }
    /**
     * Refuses any move that would take a player out of the realm without a permit.
     */
    public static boolean deny(ServerPlayer player, ResourceKey<Level> destination) {
        return inside(player) && !destination.equals(REALM) && !authorized(player);
    }
    public static ResourceKey<Level> destination(Entity entity) { return MirrorCompat.destination(entity); }
    /**
     * A return pane counts only if its core entity is tagged as an exit and is the registered core
     * of its surface, the player is within 5 blocks of the centre, the eye lies within 1.5 blocks
     * sideways and 2.5 vertically of it, and the recorded landing is still safe.
     */
    public static boolean validReturn(Entity entity, ServerPlayer player) {
        if (!inside(player) || entity == null || entity.m_9236_() != player.m_9236_() || entity.m_213877_()
                || !entity.getPersistentData().m_128403_("sbs_realm_exit")) return false;
        var surface = SURFACES.get(entity.getPersistentData().m_128342_("sbs_mirror_surface"));
        if (surface == null || surface.core != entity || player.m_20238_(surface.center) > 25.0) return false;
        var local = player.m_146892_().m_82546_(surface.center);
        if (Math.abs(local.m_82526_(surface.right())) > 1.5 || Math.abs(local.f_82480_) > 2.5) return false;
        var point = EXIT_POINTS.get(surface.id);
        return destination(entity) != null && !destination(entity).equals(REALM) && point != null && safe(point.world, point.foot);
    }
    /**
     * Called before a pane moves a player; it raises a permit that the caller must close with
     * endPortal.
     */
    public static boolean beginPortal(ServerPlayer player, ResourceKey<Level> destination, UUID mirror) {
        var level = player.f_8924_.m_129880_(destination);
        var entity = level == null ? null : level.m_8791_(mirror);
        if (inside(player) && entity != null && REALM.equals(destination(entity))) {
            // Travel between points inside the realm needs no return check.
            permit(player);
            return true;
        }
        // Leaving the realm requires a valid return pane; the other checks only apply to entering
        // or moving outside.
        if (inside(player) && !validReturn(entity, player)) return false;
        permit(player);
        // Entering the realm saves the respawn point that depart restores later.
        if (entity != null && REALM.equals(destination(entity))) rememberBed(player, REALM);
        if (entity != null && entity.getPersistentData().m_128403_("sbs_realm_entry"))
            ARRIVING.put(player.m_20148_(), entity.getPersistentData().m_128342_("sbs_realm_entry"));
        return true;
    }
    /**
     * Lets the travel handler accept a move that any valid return pane in range would explain.
     */
    public static boolean nearReturn(ServerPlayer player, ResourceKey<Level> destination) {
        for (var surface : SURFACES.values())
            if (surface.core != null && destination.equals(destination(surface.core)) && validReturn(surface.core, player))
                return true;
        return false;
    }
    /**
     * Without a RETURN tag or a matching entry the fixed point (8, 65, 14), next to chamber 0's
     * door, is used.
     */
    public static BlockPos respawn(ServerPlayer player) {
        var tag = player.getPersistentData(); Entry entry = null;
        if (tag.m_128403_(RETURN)) { var history = history(player.f_8924_); entry = history.entries.get(tag.m_128342_(RETURN)); }
        return entry == null ? new BlockPos(8, 65, 14) : entry.spawn();
    }
    /**
     * A foot spot is safe when its chunk is loaded, it lies inside the world border, it is at
     * least one block above the floor and three below the ceiling of the level, a 0.64 by 1.9 box
     * there collides with nothing, neither it nor the block below holds fluid, and the block below
     * has a sturdy top that is not one of four excluded blocks.
     */
    static boolean safe(ServerLevel level, Vec3 foot) {
        var pos = BlockPos.m_274446_(foot); if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)
                || foot.f_82480_ < level.m_141937_() + 1 || foot.f_82480_ > level.m_151558_() - 3) return false;
        if (!level.m_45772_(new AABB(foot.f_82479_ - 0.32, foot.f_82480_, foot.f_82481_ - 0.32, foot.f_82479_ + 0.32, foot.f_82480_ + 1.9, foot.f_82481_ + 0.32))
                || !level.m_6425_(pos).m_76178_() || !level.m_6425_(pos.m_7495_()).m_76178_()) return false;
        var support = level.m_8055_(pos.m_7495_());
        return support.m_60838_(level, pos.m_7495_()) && !support.m_60713_(Blocks.f_50450_)
            && !support.m_60713_(Blocks.f_50128_) && !support.m_60713_(Blocks.f_50683_)
            && !support.m_60713_(Blocks.f_50684_);
    }

    /**
     * Searches rings around the start for a safe spot, trying height offsets in the order 0, 1,
     * -1, 2, -2, 3, and for each height radius 1 to 5; up to 720 candidates after the start.
     */
    static Vec3 landing(ServerLevel level, Vec3 start) {
        if (safe(level, start)) return start;
        for (int y : new int[] { 0, 1, -1, 2, -2, 3 }) for (int radius = 1; radius <= 5; radius++)
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                // Keeps only the edge of each square, so radius 2 checks 16 of its 25 cells.
                if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                var candidate = start.m_82520_(x, y, z);
                if (safe(level, candidate)) return candidate;
            }
        return null;
    }

    /**
     * Requests the 3 by 3 chunks around the wall at full status and completes when all are ready;
     * in the realm the point is first shifted eight blocks. Example: x = 100 is chunk 6, so chunks
     * 5 to 7 load.
     */
    static CompletableFuture<?> load(ServerLevel level, BlockPos wall) {
        if (level.m_46472_().equals(REALM)) wall = wall.m_122013_(8);
        List<CompletableFuture<?>> chunks = new ArrayList<>();
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            chunks.add(level.m_7726_().m_8431_(
                (wall.m_123341_() >> 4) + x, (wall.m_123343_() >> 4) + z, ChunkStatus.f_62326_, true));
        return CompletableFuture.allOf(chunks.toArray(CompletableFuture[]::new));
    }

    /**
     * Resolves the safe landing in front of the entry's origin wall and calls back on the server
     * thread, falling back to the overworld spawn area if the source level is gone, loading fails
     * or no safe spot is found.
     */
    static void locate(MinecraftServer server, Entry entry, BiConsumer<ServerLevel, Vec3> callback) {
        var level = server.m_129880_(entry.source);
        if (level == null) { recoverLanding(server, callback); return; }
        load(level, BlockPos.m_274446_(entry.foot)).whenComplete((ignored, error) -> server.execute(() -> {
            // A stopping server gets no callback, so LOADING and PENDING entries stay until stop
            // clears them.
            if (server.m_129918_()) return;
            Vec3 landing = error == null ? landing(level, entry.foot) : null;
            if (landing != null) callback.accept(level, landing);
            else recoverLanding(server, callback);
        }));
    }

    /**
     * Tries the top of each column in rings of radius 0, 2, 4, 6 and 8 around the overworld spawn,
     * 161 columns in all, and passes null if none is safe.
     */
    static void recoverLanding(MinecraftServer server, BiConsumer<ServerLevel, Vec3> callback) {
        var level = server.m_129783_(); var base = level.m_220360_();
        load(level, base).whenComplete((ignored, error) -> server.execute(() -> {
            if (error != null || server.m_129918_()) { callback.accept(level, null); return; }
            for (int radius = 0; radius <= 8; radius += 2) for (int x = -radius; x <= radius; x++)
                for (int z = -radius; z <= radius; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                    int column = base.m_123341_() + x, row = base.m_123343_() + z;
                    var foot = new Vec3(column + 0.5, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column, row), row + 0.5);
                    if (safe(level, foot)) { callback.accept(level, foot); return; }
                }
            callback.accept(level, null);
        }));
    }

    /**
     * Creates or moves the caller's Entry to the aimed wall, refusing while visitors remain and
     * any of dimension, wall or face differs, and marks the history changed.
     */
    static Entry bind(ServerPlayer player, BlockPos face, Direction facing) {
        var history = history(player.f_8924_); var entry = history.entries.get(player.m_20148_());
        if (entry != null && !entry.visitors.isEmpty() && (!entry.source.equals(player.m_9236_().m_46472_())
                || !entry.wall.equals(face) || entry.face != facing)) {
            say(player, "Travellers still use that return mirror. Let them leave before moving its origin.");
            return null;
        }
        var toward = Vec3.m_82528_(facing.m_122436_());
        // The foot stands 1.05 blocks out from the face centre and 1.5 below it.
        var foot = Vec3.m_82512_(face).m_82549_(toward.m_82490_(1.05)).m_82520_(0, -1.5, 0);
        if (!safe(player.m_284548_(), foot)) { say(player, "A realm mirror needs a safe floor in front of the wall."); return null; }
        if (entry == null) {
            // New indexes stop at 65536 so they stay within the range load accepts.
            if (history.next >= 65536) { say(player, "No more mirror chambers can be allocated."); return null; }
            entry = new Entry(); entry.owner = player.m_20148_(); entry.index = history.next++;
            history.entries.put(entry.owner, entry);
        }
        entry.source = player.m_9236_().m_46472_(); entry.wall = face; entry.face = facing; entry.foot = foot;
        history.m_77762_(); return entry;
    }

    /**
     * Builds the chamber doorway only when its chunk is loaded: a 3 by 3 stone panel with two
     * emptied layers behind it, then the return block at the centre carrying the owner.
     */
    static void door(ServerLevel level, Entry entry) {
        var door = entry.door(); if (!level.m_46805_(door)) return;
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            level.m_7731_(door.m_7918_(x, z, 0), MirrorRealmContent.STONE.get().m_49966_(), 3);
            for (int depth = 1; depth <= 2; depth++)
                level.m_7731_(door.m_7918_(x, z, -depth), Blocks.f_50016_.m_49966_(), 3);
        }
        level.m_7731_(door, MirrorRealmContent.RETURN.get().m_49966_(), 3);
        if (level.m_7702_(door) instanceof MirrorReturnEntity block) {
            block.owner = entry.owner; block.m_6596_();
        }
    }

    /**
     * Registers a pane; only panes shown as mirrors get a frame.
     */
    static void add(MirrorService.Surface surface, boolean mirror) {
        SURFACES.put(surface.id, surface);
        if (mirror) MirrorService.frame(surface, 5);
    }

    /**
     * Drops a pane from both maps and removes its core and frame entities; null is accepted so
     * results of map removals can be passed straight in.
     */
    static void remove(MirrorService.Surface surface) {
        if (surface == null) return;
        SURFACES.remove(surface.id); EXIT_POINTS.remove(surface.id);
        if (surface.core != null) surface.core.m_146870_();
        if (surface.frame != null) surface.frame.m_146870_();
    }

    /**
     * Also voids any open request, since its callback no longer finds a matching PENDING stamp.
     */
    public static void clearPortable(ServerPlayer player) {
        remove(ENTRANCES.remove(player.m_20148_())); remove(TEMP_EXITS.remove(player.m_20148_()));
        PENDING.remove(player.m_20148_());
    }

    static void close(Active active) {
        remove(active.exit); remove(active.reflection);
    }

    /**
     * Opens a chamber's exit once its door chunk is loaded: it rebuilds the door, looks up the
     * landing, and when it is found creates the one-way exit and a reflection pane 18 blocks from
     * the door.
     */
    static void activate(MinecraftServer server, Entry entry) {
        var realm = server.m_129880_(REALM);
        if (realm == null || !realm.m_46805_(entry.door()) || LOADING.contains(entry.owner)) return;
        var current = ACTIVE.get(entry.owner);
        // A chamber with a live exit core needs nothing; one with a dead core is rebuilt.
        if (current != null && current.exit != null && !current.exit.core.m_213877_()) return;
        // New chambers wait when active plus loading ones reach the room limit; a chamber already
        // in ACTIVE is rebuilt regardless.
        if (ACTIVE.size() + LOADING.size() >= ServerConfig.i(ServerConfig.MIRROR_ROOMS) && current == null) return;
        door(realm, entry);
        if (!MirrorCompat.available()) return;
        LOADING.add(entry.owner);
        locate(server, entry, (level, landing) -> {
            LOADING.remove(entry.owner);
            if (landing == null || server.m_129918_()) return;
            var active = new Active(entry); active.target = level; active.landing = landing;
            // The exit lives 80 ticks unless tick or the entrance loop pushes expires forward.
            active.expires = server.m_129783_().m_46467_() + 80;
            var exit = new MirrorService.Surface(entry.owner, realm, entry.door(), Direction.NORTH, 5);
            var toward = Vec3.m_82528_(entry.face.m_122436_());
            // The far end sits 0.55 blocks back toward the origin wall from the landing and 1.5
            // up, looking out along the wall's face.
            exit.core = MirrorCompat.oneWay(exit, level, landing.m_82549_(toward.m_82490_(-0.55)).m_82520_(0, 1.5, 0), toward);
            if (exit.core == null) return;
            exit.core.getPersistentData().m_128362_("sbs_realm_exit", entry.owner);
            active.exit = exit; add(exit, false);
            EXIT_POINTS.put(exit.id, new ExitPoint(level, landing));
            var reflection = new MirrorService.Surface(entry.owner, realm, entry.door().m_122013_(18), Direction.SOUTH, 6);
            reflection.core = MirrorCompat.mirror(reflection);
            if (reflection.core != null) { active.reflection = reflection; add(reflection, true); }
            // Replacing an older Active closes its panes so no orphaned cores remain.
            var old = ACTIVE.put(entry.owner, active); if (old != null) close(old);
        });
    }

    /**
     * Returns 1 when an open has started and 0 when refused; the pane itself appears later in the
     * chunk-load callback.
     */
    public static int open(ServerPlayer player) {
        if (!MirrorService.ready(player) || !MirrorService.dependency(player)) return 0;
        if (PENDING.containsKey(player.m_20148_())) return 0;
        if (!inside(player) && !ServerConfig.on(ServerConfig.MIRROR_REALM)) { say(player, "Mirror Dimension entry is disabled by the server."); return 0; }
        var eye = player.m_146892_();
        var blockHit = player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(ServerConfig.i(ServerConfig.MIRROR_RANGE))),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (blockHit.m_6662_() != HitResult.Type.BLOCK
                || !MirrorService.valid(player, blockHit.m_82425_(), blockHit.m_82434_(), true)) {
            say(player, "Aim at a clear, flat wall to open the Looking Glass.");
            return 0;
        }
        // From inside the realm the request counts as a portable exit, outside as an entrance.
        if (!space(player, inside(player))) { say(player, "The server's mirror limit has been reached."); return 0; }
        if (overlap(new MirrorService.Surface(player, blockHit.m_82425_(), blockHit.m_82434_(), 7), (inside(player) ? TEMP_EXITS : ENTRANCES).get(player.m_20148_()))) {
            say(player, "Recall the existing pane before opening this mirror here.");
            return 0;
        }
        if (inside(player)) return portableExit(player, blockHit.m_82425_(), blockHit.m_82434_());
        var realm = player.f_8924_.m_129880_(REALM); if (realm == null) return 0;
        // bind must succeed before any loading starts, so a refusal leaves no PENDING stamp.
        var entry = bind(player, blockHit.m_82425_(), blockHit.m_82434_()); if (entry == null) return 0;
        var first = player.m_284548_();
        var wall = blockHit.m_82425_(); var face = blockHit.m_82434_(); long started = now(player);
        PENDING.put(player.m_20148_(), started);
        say(player, "The silver is finding its other side…");
        // The chamber chunks load asynchronously; the pending stamp discards stale completions.
        load(realm, entry.door()).whenComplete((ignored, error) -> player.f_8924_.execute(() -> {
            if (!Objects.equals(PENDING.get(player.m_20148_()), started)) return;
            PENDING.remove(player.m_20148_());
            // Every check is repeated after the wait because the player may have died, left, moved
            // worlds or lost the wall meanwhile.
            if (error != null || player.m_9232_() || !player.m_6084_() || player.m_9236_() != first
                    || !MirrorService.ready(player) || !MirrorService.valid(player, wall, face, true)
                    || !space(player, false)) return;
            door(realm, entry); activate(player.f_8924_, entry);
            var surface = new MirrorService.Surface(player, wall, face, 7);
            // The pane opens onto the chamber door, half a block off its centre and facing
            // negative z.
            surface.core = MirrorCompat.oneWay(surface, realm, Vec3.m_82512_(entry.door())
                .m_82520_(0, 0, -0.512), new Vec3(0, 0, -1));
            if (surface.core == null) return;
            surface.core.getPersistentData().m_128362_("sbs_realm_entry", entry.owner);
            // The previous entrance, if any, is removed before the new one is registered.
            remove(ENTRANCES.put(player.m_20148_(), surface)); add(surface, true);
            MirrorService.wear(player, 8);
            MirrorNetwork.ray(player, player.m_146892_(), surface.center, 0);
            say(player, "The Looking Glass is open. Return through a mirror.");
        }));
        return 1;
    }

    /**
     * Builds a temporary exit from inside the realm on any valid wall, leading to the origin of
     * the chamber the player entered.
     */
    static int portableExit(ServerPlayer player, BlockPos face, Direction facing) {
        var owner = returnOwner(player); var entry = history(player.f_8924_).entries.get(owner);
        if (entry == null) return 0;
        long started = now(player);
        PENDING.put(player.m_20148_(), started); say(player, "The return mirror is stabilising…");
        locate(player.f_8924_, entry, (level, landing) -> {
            if (!Objects.equals(PENDING.get(player.m_20148_()), started)) return;
            PENDING.remove(player.m_20148_());
            if (landing == null || player.m_9232_() || !inside(player)
                    || !MirrorService.ready(player) || !MirrorService.valid(player, face, facing, true)
                    || !space(player, true)) return;
            var surface = new MirrorService.Surface(player, face, facing, 8);
            var toward = Vec3.m_82528_(entry.face.m_122436_());
            surface.core = MirrorCompat.oneWay(surface, level, landing.m_82549_(toward.m_82490_(-0.55)).m_82520_(0, 1.5, 0), toward);
            if (surface.core == null) return;
            surface.core.getPersistentData().m_128362_("sbs_realm_exit", owner);
            remove(TEMP_EXITS.put(player.m_20148_(), surface)); add(surface, true);
            EXIT_POINTS.put(surface.id, new ExitPoint(level, landing));
            MirrorService.wear(player, 4);
            say(player, "Return mirror opened.");
        });
        return 1;
    }

    /**
     * Uses the owner of the chamber the player came through, or the player's own UUID if none was
     * recorded.
     */
    static UUID returnOwner(ServerPlayer player) {
        return player.getPersistentData().m_128403_(RETURN) ? player.getPersistentData().m_128342_(RETURN) : player.m_20148_();
    }

    /**
     * Returns the player's chamber, creating one at the overworld spawn when none exists so each
     * player inside always has a door and spawn.
     */
    static Entry fallback(ServerPlayer player) {
        var history = history(player.f_8924_); var existing = history.entries.get(returnOwner(player));
        if (existing != null) return existing;
        var entry = new Entry(); entry.owner = player.m_20148_(); entry.index = history.next++;
        entry.source = Level.f_46428_; entry.wall = player.f_8924_.m_129783_().m_220360_().m_7494_();
        entry.face = Direction.SOUTH; entry.foot = Vec3.m_82539_(player.f_8924_.m_129783_().m_220360_());
        history.entries.put(entry.owner, entry); history.m_77762_();
        player.getPersistentData().m_128362_(RETURN, entry.owner); return entry;
    }

    /**
     * Uses the return block within 6 blocks; a block without an owner falls back to the player's
     * own chamber.
     */
    public static int useReturn(ServerPlayer player, BlockPos pos) {
        if (!inside(player) || player.m_20238_(Vec3.m_82512_(pos)) > 36.0 || !(player.m_9236_().m_7702_(pos) instanceof MirrorReturnEntity block)) return 0;
        var entry = block.owner == null ? fallback(player) : history(player.f_8924_).entries.get(block.owner);
        if (entry == null) return 0;
        activate(player.f_8924_, entry);
        var active = ACTIVE.get(entry.owner);
        // When the exit is not yet live, the landing is located directly and the player is moved
        // there once it arrives; putIfAbsent refuses a second request.
        if (active == null) {
            long started = now(player);
            if (PENDING.putIfAbsent(player.m_20148_(), started) != null) return 0;
            locate(player.f_8924_, entry, (origin, returned) -> {
                if (!Objects.equals(PENDING.get(player.m_20148_()), started)) return;
                PENDING.remove(player.m_20148_());
                if (!player.m_6084_() || player.m_9232_() || !inside(player)
                        || player.m_20238_(Vec3.m_82512_(pos)) > 36.0) return;
                if (returned != null) physicalReturn(player, origin, returned, entry.face.m_122435_());
                else say(player, "No safe reflection is available. An operator must repair the landing.");
            });
            return 1;
        }
        var safeLanding = landing(active.target, active.landing);
        // An unsafe landing closes the chamber so the next use rebuilds it.
        if (safeLanding == null) { close(active); ACTIVE.remove(entry.owner); say(player, "The return is shifting. Try the mirror again."); return 0; }
        physicalReturn(player, active.target, safeLanding, entry.face.m_122435_());
        return 1;
    }

    /**
     * The permit spans the teleport so the mod's own dimension checks see the move as authorized,
     * and finally drops it even if the move throws.
     */
    static void physicalReturn(ServerPlayer player, ServerLevel origin, Vec3 foot, float angle) {
        permit(player);
        try {
            player.m_8127_(); player.m_6915_();
            player.m_8999_(origin, foot.f_82479_, foot.f_82480_, foot.f_82481_, angle, 0.0F);
            player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0.0F; depart(player);
        } finally { endPortal(player); }
    }

    /**
     * Removes the player from every visitor set, restores the respawn point saved on entry
     * (overworld if its dimension name cannot be parsed), and clears all realm tags.
     */
    static void depart(ServerPlayer player) {
        var history = history(player.f_8924_);
        for (var entry : history.entries.values()) if (entry.visitors.remove(player.m_20148_())) history.m_77762_();
        var tag = player.getPersistentData();
        if (tag.m_128441_(BED)) {
            var saved = tag.m_128469_(BED); var dimension = ResourceLocation.m_135820_(saved.m_128461_("dimension"));
            player.m_9158_(dimension == null ? Level.f_46428_ : ResourceKey.m_135785_(Registries.f_256858_, dimension),
                saved.m_128471_("has") ? BlockPos.m_122022_(saved.m_128454_("position")) : null, saved.m_128457_("angle"),
                saved.m_128471_("forced"), false);
            tag.m_128473_(BED);
        }
        tag.m_128473_(BOUND); tag.m_128473_(RETURN);
    }

    /**
     * Rebuilds the player's chamber door and moves them to its spawn, facing yaw 180, after the
     * door chunks load.
     */
    public static int repair(ServerPlayer player) {
        if (!inside(player)) return 0;
        var entry = fallback(player); var realm = player.m_284548_();
        load(realm, entry.door()).whenComplete((ignored, error) -> player.f_8924_.execute(() -> {
            if (error != null || !player.m_6084_() || player.m_9232_() || !inside(player)) return;
            door(realm, entry); var spawn = entry.spawn();
            player.m_8999_(player.m_284548_(), spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 180.0F, 0.0F);
            activate(player.f_8924_, entry);
        }));
        return 1;
    }

    /**
     * Runs first so a forbidden exit is cancelled before other handlers act.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void travel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (deny(player, event.getDimension()) && !nearReturn(player, event.getDimension())) {
            event.setCanceled(true); say(player, "Only a mirror leads out of the Looking Glass.");
        }
    }

    @SubscribeEvent
    public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getTo().equals(REALM)) {
            var source = ARRIVING.get(player.m_20148_());
            // ARRIVING must be copied before fallback so fallback picks the chamber of the pane
            // used.
            if (source != null) player.getPersistentData().m_128362_(RETURN, source);
            var entry = fallback(player); player.getPersistentData().m_128379_(BOUND, true);
            entry.visitors.add(player.m_20148_()); history(player.f_8924_).m_77762_();
            activate(player.f_8924_, entry);
        } else if (event.getFrom().equals(REALM) && authorized(player)) {
            depart(player);
        }
    }

    /**
     * Copies the realm tags to the new player object when the old one was in the realm; the saved
     * bed tag is copied rather than shared.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        if (!inside(event.getOriginal()) || !(event.getOriginal() instanceof ServerPlayer original)
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        player.getPersistentData().m_128379_(BOUND, true);
        if (original.getPersistentData().m_128403_(RETURN)) player.getPersistentData().m_128362_(RETURN, original.getPersistentData().m_128342_(RETURN));
        if (original.getPersistentData().m_128441_(BED)) player.getPersistentData().m_128365_(BED, original.getPersistentData().m_128469_(BED).m_6426_());
    }
    /**
     * Respawning inside rebuilds and opens the chamber at once.
     */
    @SubscribeEvent public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !inside(player)) return;
        var entry = fallback(player); door(player.m_284548_(), entry); activate(player.f_8924_, entry);
    }
    /**
     * Players logging in inside wait for the door chunks before their chamber is rebuilt.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !inside(player)) return;
        player.getPersistentData().m_128379_(BOUND, true);
        var entry = fallback(player);
        load(player.m_284548_(), entry.door()).whenComplete((ignored, error) -> player.f_8924_.execute(() -> {
            if (error == null && inside(player)) { door(player.m_284548_(), entry); activate(player.f_8924_, entry); }
        }));
    }
    /**
     * Portable panes do not outlive their owner's session or life.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clearPortable(player);
    }
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) clearPortable(player); }

    /**
     * Protects a box around every chamber door: 2 blocks either side in x, from 3 below to 1 above
     * in z, and heights 64 to 69; client levels are never protected.
     */
    static boolean protectedAt(Level level, BlockPos position) {
        if (level == null || !level.m_46472_().equals(REALM) || level.f_46443_) return false;
        for (var entry : history(((ServerLevel) level).m_7654_()).entries.values()) {
            var door = entry.door();
            if (Math.abs(position.m_123341_() - door.m_123341_()) <= 2
                    && position.m_123343_() >= door.m_123343_() - 3 && position.m_123343_() <= door.m_123343_() + 1
                    && position.m_123342_() >= 64 && position.m_123342_() <= 69) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (protectedAt(event.getLevel() instanceof Level level ? level : null, event.getPos())) event.setCanceled(true);
    }
    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) {
        if (protectedAt(event.getLevel() instanceof Level level ? level : null, event.getPos())) event.setCanceled(true);
    }

    /**
     * Does its work once every 20 ticks, at the end of a tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_129783_().m_46467_() % 20 != 0) return;
        long now = server.m_129783_().m_46467_();
        // Requests older than 400 ticks are treated as lost.
        PENDING.entrySet().removeIf(entry -> now - entry.getValue() > 400);
        for (var player : server.m_6846_().m_11314_()) {
            if (!inside(player)) continue;
            var entry = fallback(player); player.getPersistentData().m_128379_(BOUND, true);
            // Falling under height 63 puts the player back at chamber height 65 above the spawn
            // and cancels fall damage.
            if (player.m_20186_() < 63) {
                var spawn = entry.spawn();
                player.m_8999_(player.m_284548_(), spawn.m_123341_() + 0.5, 65, spawn.m_123343_() + 0.5,
                    player.m_146908_(), player.m_146909_());
                player.f_19789_ = 0.0F;
            }
            for (var nearby : history(server).entries.values())
                if (player.m_20238_(Vec3.m_82512_(nearby.door())) < 2304) {
                    activate(server, nearby); var nearbyActive = ACTIVE.get(nearby.owner);
                    if (nearbyActive != null) nearbyActive.expires = now + 80;
                }
        }
        for (var iterator = ENTRANCES.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next(); var surface = entry.getValue();
            var player = server.m_6846_().m_11259_(entry.getKey());
            // An entrance closes if its owner is offline, no longer carries the mirror item, has
            // timed out, lost its core or lost its support; a live one keeps the owner's chamber
            // open.
            if (player == null || !MirrorService.carried(player) || now >= surface.expires
                    || surface.core == null || surface.core.m_213877_() || !MirrorService.supported(surface)) {
                remove(surface); iterator.remove();
            } else {
                var active = ACTIVE.get(entry.getKey());
                if (active != null) active.expires = now + 80;
            }
        }
        for (var iterator = TEMP_EXITS.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next(); var surface = entry.getValue();
            var player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !inside(player) || !MirrorService.carried(player) || now >= surface.expires
                    || surface.core.m_213877_() || !MirrorService.supported(surface)) {
                remove(surface); iterator.remove();
            }
        }
        // Closes chambers past their expiry, and ones whose door chunk unloaded or whose landing
        // is no longer safe.
        for (var iterator = ACTIVE.entrySet().iterator(); iterator.hasNext();) {
            var active = iterator.next().getValue();
            if (now > active.expires) { close(active); iterator.remove(); }
            else if (active.exit != null && (!active.exit.level.m_46805_(active.entry.door()) || !safe(active.target, active.landing))) {
                close(active); iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // The copy is needed because remove edits SURFACES while the loop runs.
        for (var surface : List.copyOf(SURFACES.values())) remove(surface);
        SURFACES.clear(); EXIT_POINTS.clear(); ACTIVE.clear(); ENTRANCES.clear(); TEMP_EXITS.clear();
        // PERMITS.remove clears only this thread's counters.
        LOADING.clear(); PENDING.clear(); ARRIVING.clear(); PERMITS.remove();
    }
}
