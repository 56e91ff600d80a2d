/*
 * Runs a server-side ice-slide ability. While the player holds the "draw" ability, each player
 * tick extends a chain of track segment entities ahead of them and charges a "cold" energy bar;
 * eligible players near a segment are snapped onto it and carried along at a fixed speed.
 * Per-player progress lives in three static maps keyed by UUID: casts in progress, active riders,
 * and a tick before which re-attaching is refused. advance is the per-tick driver: it starts or
 * ends a cast, paints one segment, attaches, then moves the rider. Logout, death, dimension change
 * and server stop all go through cleanup, and /glide manages trust and saved rails.
 */
package net.milator;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.mixin.ConnectionFloatingAccessor;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class GlideService {
    /**
     * Key for both the dampening check and the power holder lookup, so a blocked power reads as no
     * power at all.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "glide");
    /**
     * Serves twice: the length of each painted segment and the distance a rider travels per tick.
     */
    public static final double SPEED = 1.2;
    public static final double MAX_LENGTH = 30;
    /**
     * Vertical gap between a track line and the player's feet: casts start FOOT below the player,
     * and riders are placed FOOT above the track.
     */
    public static final double FOOT = 0.045;
    /**
     * Persistent-data key holding the player's gravity flag from before riding, so detach, cleanup
     * or the next login can restore it.
     */
    public static final String GRAVITY = "sbs_glide_gravity";

    /**
     * Every track spawned by paint is added here; the anchor search in begin and the shatter loops
     * in cleanup and stop read it.
     */
    static final Set<GlideTrackEntity> LIVE = new HashSet<>();

    /**
     * One cast in progress: id groups its segments, index numbers the next one, end is where it
     * will start, length is the distance drawn so far, and debt is Cold cost not yet charged.
     */
    static final class Cast { final UUID id = UUID.randomUUID(); double length; double debt; Vec3 end; Vec3 direction; int index; Cast(ServerPlayer player) { this.end = player.m_20182_().m_82520_(0, -FOOT, 0); this.direction = GlideMath.heading(player.m_20154_()); } }
    /**
     * held is the previous tick's hold value, so begin fires only when the hold goes from off to
     * on.
     */
    static final class State { boolean held; Cast cast; }
    /**
     * distance is stored in blocks along the segment (fraction times segment length), sign is +1
     * forward or -1 backward, and gravity captures the player's flag at attach time.
     */
    static final class Rider { GlideTrackEntity segment; double distance; boolean gravity; int sign = 1; Vec3 motion = Vec3.f_82478_; Rider(ServerPlayer player, GlideTrackEntity segment, double distance) { this.segment = segment; this.distance = distance * segment.vector().m_82553_(); this.gravity = player.m_20068_(); } }

    static final Map<UUID, State> states = new HashMap<>();
    static final Map<UUID, Rider> riders = new HashMap<>();
    /**
     * Game tick until which attach refuses the player; detach sets it 12 ticks ahead.
     */
    static final Map<UUID, Long> dismount = new HashMap<>();

    /**
     * Creates the "sbs_glide" compound on first use, so callers can read cooldown, last_cast or
     * trusted without null checks.
     */
    public static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("sbs_glide")) root.m_128365_("sbs_glide", new CompoundTag());
        return root.m_128469_("sbs_glide");
    }

    /**
     * Returns null both when Dampening blocks the power and when the player has no holder for it;
     * every caller treats null as "cannot use".
     */
    public static IPowerHolder holder(ServerPlayer player) {
        if (Dampening.blocked(player, POWER)) return null;
        return PowerManager.getPowerHandler(player).map(handler -> (IPowerHolder) handler.getPowerHolders().get(POWER)).orElse(null);
    }

    /**
     * True only if every vanilla check and every other service's state check passes; Clayface form
     * 3 alone is excluded.
     */
    public static boolean free(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !player.m_20159_() && !DeadmanGhost.active(player) && !DeadmanService.possessing(player) && !DeadmanService.controlled(player) && !NegativeManService.projecting(player) && !CompressService.captured(player) && !StatueService.active(player) && !ManchesterService.locked(player) && !StarroService.controlled(player) && !CyborgService.autopilot(player) && ClayfaceService.form(player) != 3;
    }

    public static boolean ready(ServerPlayer player) { return player != null && free(player) && holder(player) != null; }
    public static boolean locked(ServerPlayer player) { return riders.containsKey(player.m_20148_()); }
    /**
     * A rider is allowed if they are the player, match by UUID, satisfy m_7307_, or have their
     * UUID string in the "trusted" list of string tags (type 8).
     */
    public static boolean allowed(ServerPlayer player, ServerPlayer rider) { return player == rider || player.m_20148_().equals(rider.m_20148_()) || player.m_7307_(rider) || data(player).m_128437_("trusted", 8).stream().anyMatch(tag -> tag.m_7916_().equals(rider.m_20148_().toString())); }

    public static boolean trained(ServerPlayer player, String key) { IPowerHolder holder = holder(player); AbilityInstance ability = holder == null ? null : holder.getAbilities().get(key); return ability != null && ability.isUnlocked(); }
    /**
     * The highest unlocked of horizon, longline and weaver sets the tier (3, 2, 1), otherwise 0,
     * and indexes the four tables below. For example, tier 2 gives 180 blocks, 800 ticks (40s),
     * 0.45 Cold per segment and 120 ticks of recovery.
     */
    public static int tier(ServerPlayer player) { return trained(player, "horizon") ? 3 : trained(player, "longline") ? 2 : trained(player, "weaver") ? 1 : 0; }
    public static double range(ServerPlayer player) { return new double[]{30, 90, 180, 360}[tier(player)]; }
    public static int lifetime(ServerPlayer player) { return new int[]{120, 360, 800, 1800}[tier(player)]; }
    public static double cost(ServerPlayer player) { return new double[]{2.0, 0.90, 0.45, 0.225}[tier(player)]; }
    public static int recovery(ServerPlayer player) { return new int[]{200, 160, 120, 80}[tier(player)]; }

    /**
     * Permanent tracks defer to GlideRails; any other track needs a present owner who allows the
     * player.
     */
    public static boolean allowed(GlideTrackEntity track, ServerPlayer player) { return track.permanent() ? GlideRails.allowed(track, player) : track.owner() != null && allowed(track.owner(), player); }
    static boolean held(ServerPlayer player) { IPowerHolder holder = holder(player); AbilityInstance ability = holder == null ? null : holder.getAbilities().get("draw"); return ability != null && ability.isEnabled(); }
    static void tell(ServerPlayer player, String message) { player.m_5661_(Component.m_237113_(message), true); }
    static void setup(ServerPlayer player) { IcemanService.setup(player); }

    /**
     * Starts a cast if cooldown, Cold and hold state permit. At least 8 Cold is required but only
     * 6 is charged here; paint charges the rest per segment. The cooldown message rounds up to
     * whole seconds: 21 ticks left gives (21+19)/20 = 2s.
     */
    public static boolean begin(ServerPlayer player) {
        setup(player);
        if (!ready(player)) return false;
        if (data(player).m_128454_("cooldown") > player.f_8924_.m_129783_().m_46467_()) { tell(player, "Ice Surf recovering: " + ((data(player).m_128454_("cooldown") - player.f_8924_.m_129783_().m_46467_() + 19) / 20) + "s."); return false; }
        EnergyBar bar = holder(player).getEnergyBars().get("cold");
        if (bar == null || bar.get() < 8) { tell(player, "Not enough Cold to build an ice slide."); return false; }
        State state = states.computeIfAbsent(player.m_20148_(), uuid -> new State());
        // Only one cast per player, so repeated calls while a cast is open do nothing.
        if (state.cast != null) return false;
        state.cast = new Cast(player);
        // A player already riding is taken off and their dismount lockout is cleared, so the
        // cast's first segment can attach in the same tick.
        if (locked(player)) { detach(player, false); dismount.remove(player.m_20148_()); }
        if (trained(player, "architect")) {
            // Continue an owned saved route when the cast starts at its last segment.
            GlideRails store = GlideRails.get(player.f_8924_);
            // Picks the closest live permanent segment owned by this player in the same level
            // whose route is saved, that is that route's last segment, and that ends within 0.75
            // of the cast start.
            GlideTrackEntity anchor = LIVE.stream().filter(candidate -> !candidate.m_213877_() && candidate.permanent() && candidate.m_9236_() == player.m_9236_() && player.m_20148_().equals(candidate.ownerId()) && store.routes.containsKey(candidate.castId()) && candidate.index() == store.routes.get(candidate.castId()).count - 1 && candidate.end().m_82554_(state.cast.end) < .75).min(Comparator.comparingDouble(candidate -> candidate.end().m_82554_(state.cast.end))).orElse(null);
            // Only when the path to the anchor's end is clear does the cast start move there and
            // the player get placed FOOT above it.
            if (anchor != null && clear(player, player.m_20182_(), anchor.end().m_82520_(0, FOOT, 0))) { state.cast.end = anchor.end(); player.m_146884_(state.cast.end.m_82520_(0, FOOT, 0)); player.f_8906_.m_9953_(); }
        }
        // Resets the per-cast records that paint keeps updating.
        data(player).m_128362_("last_cast", state.cast.id); data(player).m_128405_("last_count", 0); data(player).m_128405_("track_length", 0);
        bar.add(-6); player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, .55f, 1.35f); return true;
    }

    /**
     * Sweeps the player's bounding box from from to to in steps of at most 0.25, skipping the
     * start and including the end; 1.2 blocks gives ceil(4.8) = 5 samples. It fails on the first
     * sample that fails any level check, including lying less than one block above m_141937_.
     */
    static boolean clear(ServerPlayer player, Vec3 from, Vec3 to) {
        int steps = Math.max(1, (int) Math.ceil(from.m_82554_(to) / .25));
        for (int i = 1; i <= steps; i++) {
            Vec3 point = from.m_165921_(to, i / (double) steps);
            AABB box = player.m_20191_().m_82383_(point.m_82546_(player.m_20182_()));
            if (!player.m_9236_().m_46805_(BlockPos.m_274446_(point)) || point.f_82480_ < player.m_9236_().m_141937_() + 1 || box.f_82292_ >= player.m_9236_().m_151558_() || !player.m_9236_().m_6857_().m_61935_(box) || !player.m_9236_().m_45756_(player, box) || player.m_9236_().m_46855_(box)) return false;
        }
        return true;
    }

    /**
     * Adds at most one segment per call and ends the cast on any failure, so each failed check
     * also starts the cooldown.
     */
    public static GlideTrackEntity paint(ServerPlayer player) {
        State state = states.get(player.m_20148_());
        if (state == null || state.cast == null) return null;
        Cast cast = state.cast;
        IPowerHolder holder = holder(player); if (!ready(player) || holder == null) { end(player); return null; }
        EnergyBar bar = holder.getEnergyBars().get("cold"); if (bar == null || bar.get() < cost(player)) { end(player); return null; }
        // The 1e-5 tolerance absorbs floating error in the summed lengths: 25 segments of 1.2 must
        // count as reaching range 30.
        if (cast.length >= range(player) - 1.0e-5) { end(player); return null; }
        Vec3 desired = GlideMath.heading(player.m_20154_());
        // The stored direction is steered toward the current look heading through GlideMath.turn
        // instead of jumping to it.
        cast.direction = GlideMath.turn(cast.direction, desired);
        // Shortens only a final segment; with range 30 and 28.8 drawn, the last one is min(1.2,
        // 1.2).
        double segment = Math.min(SPEED, range(player) - cast.length);
        Vec3 target = cast.end.m_82549_(cast.direction.m_82490_(segment));
        // The clearance test runs FOOT above the line, where a rider's feet will be.
        if (!clear(player, cast.end.m_82520_(0, FOOT, 0), target.m_82520_(0, FOOT, 0))) { end(player); tell(player, "The ice slide cannot pass through that."); return null; }
        GlideTrackEntity track = GlideContent.TRACK.get().m_20615_(player.m_9236_());
        if (track == null) { end(player); return null; }
        track.configure(player, cast.id, cast.index, cast.end, target);
        if (!player.m_284548_().m_7967_(track)) { end(player); return null; }
        // Fractional Cold cost accumulates and is charged in whole points.
        LIVE.add(track); GlideGlowBlock.acquire(track); cast.index++; cast.end = target; cast.length += segment; cast.debt += cost(player); int charge = (int) Math.floor(cast.debt + 1.0e-7); bar.add(-charge); cast.debt -= charge;
        data(player).m_128405_("last_count", cast.index);
        // Recorded length rounds up and is capped at the range.
        data(player).m_128405_("track_length", Math.min((int) range(player), (int) Math.ceil(cast.length - 1.0e-6)));
        // Ends the cast on the same tick range is reached, which starts the cooldown right away.
        if (cast.length >= range(player) - 1.0e-5) end(player);
        return track;
    }

    /**
     * Sets the cooldown only when a cast was open, measured on the same server clock begin
     * compares against, with MutationService adjusting the tier's recovery.
     */
    public static void end(ServerPlayer player) { State state = states.get(player.m_20148_()); if (state == null || state.cast == null) return; state.cast = null; data(player).m_128356_("cooldown", player.f_8924_.m_129783_().m_46467_() + MutationService.cooldown(player, recovery(player))); }
    /**
     * Refuses removed, expired, foreign-level or disallowed tracks and players still under the
     * dismount lockout. The player's lowered feet must be within 0.55 horizontally (compared
     * squared) and 0.28 vertically of the nearest track point. Permanent tracks are ridden
     * backward when the look vector opposes the segment (negative dot product); other tracks are
     * always ridden forward.
     */
    public static boolean attach(ServerPlayer player, GlideTrackEntity requested) {
        if (!free(player) || requested.m_213877_() || requested.expires() <= player.m_9236_().m_46467_() || requested.m_9236_() != player.m_9236_() || !allowed(requested, player) || dismount.getOrDefault(player.m_20148_(), 0L) > player.m_9236_().m_46467_()) return false;
        Vec3 nearest = GlideMath.closest(requested, player.m_20182_().m_82520_(0, -FOOT, 0));
        Vec3 horizontal = new Vec3(nearest.f_82479_ - player.m_20185_(), 0, nearest.f_82481_ - player.m_20189_());
        double vertical = Math.abs(nearest.f_82480_ + FOOT - player.m_20186_());
        if (horizontal.m_82556_() > .55 * .55 || vertical > .28) return false;
        Rider rider = new Rider(player, requested, GlideMath.fraction(requested.m_20182_(), requested.vector(), player.m_20182_().m_82520_(0, -FOOT, 0)));
        if (requested.permanent() && player.m_20154_().m_82526_(requested.vector()) < 0) rider.sign = -1;
        rider.motion = requested.vector().m_82541_().m_82490_(SPEED * rider.sign);
        // The gravity flag is also written to persistent data so a login after an unfinished ride
        // can restore it.
        riders.put(player.m_20148_(), rider); player.getPersistentData().m_128379_(GRAVITY, rider.gravity); player.m_20242_(true); player.f_19789_ = 0; player.m_6853_(false);
        GlideNetwork.state(player, true, rider.motion); return true;
    }

    /**
     * Finds the neighbour in the same cast with index current±1 whose joint lies within 0.02:
     * going forward its start must meet the current end, going backward its end must meet the
     * current start.
     */
    static GlideTrackEntity next(GlideTrackEntity current, int sign) {
        return current.m_9236_().m_6443_(GlideTrackEntity.class, current.m_20191_().m_82400_(2), candidate -> !candidate.m_213877_() && Objects.equals(candidate.castId(), current.castId()) && candidate.index() == current.index() + sign && (sign == 1 ? candidate.m_20182_().m_82554_(current.end()) : candidate.end().m_82554_(current.m_20182_())) < .02).stream().findFirst().orElse(null);
    }

    /**
     * Moves the rider SPEED blocks along the chain, with at most four loop passes, and moving to
     * the next segment uses up a pass. Example: at 1.0 on a 1.2 segment going forward, pass 1
     * steps 0.2, pass 2 hops with distance 0, and pass 3 steps the remaining 1.0. Reaching the end
     * of the chain detaches the player, and a blocked step also ends any cast.
     */
    public static void ride(ServerPlayer player) {
        Rider rider = riders.get(player.m_20148_()); if (rider == null) return;
        if (!free(player) || rider.segment.m_213877_() || !allowed(rider.segment, player) || rider.segment.m_9236_() != player.m_9236_() || rider.segment.expires() <= player.m_9236_().m_46467_()) { detach(player, false); return; }
        double remaining = SPEED; int hops = 0;
        while (remaining > 1.0e-5 && hops++ < 4) {
            GlideTrackEntity segment = rider.segment; double length = segment.vector().m_82553_(); double available = Math.max(0, rider.sign == 1 ? length - rider.distance : rider.distance); if (available < 1.0e-5) { GlideTrackEntity connected = next(segment, rider.sign); if (connected == null) { detach(player, false); return; } rider.segment = connected; rider.distance = rider.sign == 1 ? 0 : connected.vector().m_82553_(); continue; }
            double step = Math.min(remaining, available); Vec3 point = segment.m_20182_().m_82549_(segment.vector().m_82541_().m_82490_(rider.distance + step * rider.sign)).m_82520_(0, FOOT, 0);
            if (!clear(player, player.m_20182_(), point)) { end(player); detach(player, false); return; }
            player.m_146884_(point); rider.distance += step * rider.sign; remaining -= step;
            rider.motion = segment.vector().m_82541_().m_82490_(SPEED * rider.sign);
        }
        // Reasserts no-gravity, velocity and zero fall distance every tick, and resets the
        // connection's floating flag and counter through the mixin accessor.
        player.m_20242_(true); player.m_20256_(rider.motion); player.f_19789_ = 0; player.m_6853_(false); player.f_19864_ = true; player.f_8906_.m_9953_(); if (player.f_8906_ instanceof ConnectionFloatingAccessor access) { access.skipzSetFloating(false); access.skipzSetFloatingTicks(0); }
        GlideNetwork.state(player, true, rider.motion);
    }

    /**
     * Restores the saved gravity flag and drops the persisted copy. A jump scales motion by 1.15
     * and adds 0.42 upward. The 12-tick lockout keeps advance's nearby scan from attaching the
     * player again at once.
     */
    public static void detach(ServerPlayer player, boolean jump) {
        Rider rider = riders.remove(player.m_20148_()); if (rider == null) return;
        player.m_20242_(rider.gravity); player.getPersistentData().m_128473_(GRAVITY); player.m_6853_(false); Vec3 velocity = jump ? rider.motion.m_82490_(1.15).m_82520_(0, .42, 0) : rider.motion;
        player.m_20256_(velocity); player.f_19864_ = true; player.f_19789_ = 0; dismount.put(player.m_20148_(), player.m_9236_().m_46467_() + 12); player.f_8906_.m_9953_(); GlideNetwork.state(player, false, velocity);
    }

    /**
     * Jumping off also ends any cast in progress.
     */
    public static void jump(ServerPlayer player) { if (!locked(player)) return; end(player); detach(player, true); }
    /**
     * Order matters. The rising edge begins a cast before paint, so the first segment appears that
     * tick; release ends it. A fresh segment is attached immediately, otherwise nearby tracks are
     * tried nearest-first by squared distance to their closest point, and ride runs last so a new
     * attachment moves this tick.
     */
    public static void advance(ServerPlayer player) {
        setup(player); State state = states.get(player.m_20148_());
        boolean hold = ready(player) && held(player);
        // State is created only once the player actually holds, so idle players add no map
        // entries.
        if (state == null && hold) state = states.computeIfAbsent(player.m_20148_(), uuid -> new State());
        if (state != null) {
            if (hold && !state.held) begin(player);
            if (!hold && state.cast != null) end(player);
            state.held = hold;
            if (state.cast != null) { GlideTrackEntity made = paint(player); if (made != null && !locked(player)) attach(player, made); }
        }
        if (!locked(player) && free(player) && dismount.getOrDefault(player.m_20148_(), 0L) <= player.m_9236_().m_46467_()) {
            List<GlideTrackEntity> candidates = player.m_9236_().m_6443_(GlideTrackEntity.class, player.m_20191_().m_82377_(.6, .3, .6), candidate -> !candidate.m_213877_());
            candidates.sort(Comparator.comparingDouble(candidate -> GlideMath.closest(candidate, player.m_20182_()).m_82557_(player.m_20182_())));
            for (GlideTrackEntity candidate : candidates) if (attach(player, candidate)) break;
        }
        ride(player);
    }

    /**
     * Calling end before detach means an open cast still starts its cooldown. The gravity key is
     * restored here too in case one remains without a rider entry. The loop runs over a copy so
     * shatter can change LIVE without breaking it.
     */
    public static void cleanup(ServerPlayer player) {
        end(player); detach(player, false); states.remove(player.m_20148_()); dismount.remove(player.m_20148_());
        if (player.getPersistentData().m_128441_(GRAVITY)) { player.m_20242_(player.getPersistentData().m_128471_(GRAVITY)); player.getPersistentData().m_128473_(GRAVITY); }
        for (GlideTrackEntity track : List.copyOf(LIVE)) if (!track.permanent() && player.m_20148_().equals(track.ownerId())) track.shatter();
    }

    /**
     * Runs once per server player per tick, in the END phase.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) { if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) advance(player); }
    /**
     * Restores a gravity flag still stored from an earlier ride, then resyncs trust with
     * GlideRails.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) { if (player.getPersistentData().m_128441_(GRAVITY)) { player.m_20242_(player.getPersistentData().m_128471_(GRAVITY)); player.getPersistentData().m_128473_(GRAVITY); } GlideRails.syncTrust(player); } }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) cleanup(player); }
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) cleanup(player); }
    /**
     * The new player entity gets a copy of the glide compound, and any GRAVITY key is removed from
     * its data.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { CompoundTag copy = event.getOriginal().getPersistentData().m_128469_("sbs_glide").m_6426_(); event.getEntity().getPersistentData().m_128365_("sbs_glide", copy); event.getEntity().getPersistentData().m_128473_(GRAVITY); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) cleanup(player); }
    /**
     * Cleans up each online player, shatters every remaining non-permanent track, then empties all
     * static state.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) cleanup(player); for (GlideTrackEntity track : List.copyOf(LIVE)) if (!track.permanent()) track.shatter(); LIVE.clear(); riders.clear(); states.clear(); dismount.clear(); }

    /**
     * Caps the list at 32 entries. Adding an existing UUID removes it and appends it again, so a
     * full list doesn't block that. Removing an absent UUID still returns true; false means no
     * power holder or a full list.
     */
    public static boolean trust(ServerPlayer player, UUID rider, boolean add) { if (holder(player) == null) return false; ListTag list = data(player).m_128437_("trusted", 8); if (add && list.size() >= 32 && list.stream().noneMatch(tag -> tag.m_7916_().equals(rider.toString()))) { tell(player, "Your rider list is full (32 players)."); return false; } list.removeIf(tag -> tag.m_7916_().equals(rider.toString())); if (add && list.size() < 32) list.add(StringTag.m_129297_(rider.toString())); data(player).m_128365_("trusted", list); GlideRails.syncTrust(player); return true; }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // untrust takes a UUID rather than a player, so absent players can be removed. remove_id
        // requires permission level 2 and passes the command source's m_81377_ instead of a
        // player.
        event.getDispatcher().register(Commands.m_82127_("glide")
            .executes(context -> { ServerPlayer player = context.getSource().m_81375_(); player.m_213846_(Component.m_237113_("Iceman Ice Surf: " + (int) range(player) + " blocks per cast, " + (lifetime(player) / 20) + "s ribbon lifetime, " + (recovery(player) / 20) + "s recovery. Buy upgrades in the Palladium tree. Hold Ice Surf to draw; jump to leave. /glide trust <player>, untrust <uuid>, clear. /glide rail save <name>, extend <name>, list, remove <name>. Anchored routes support both directions. Bind Unweave Rail to remove the owned route you are aiming at, or /glide rail erase.")); return 1; })
            .then(Commands.m_82127_("trust").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(context -> { ServerPlayer player = context.getSource().m_81375_(); ServerPlayer target = EntityArgument.m_91474_(context, "player"); if (!trust(player, target.m_20148_(), true)) return 0; tell(player, target.m_6302_() + " can ride your ice slides."); return 1; })))
            .then(Commands.m_82127_("untrust").then(Commands.m_82129_("uuid", UuidArgument.m_113850_()).executes(context -> trust(context.getSource().m_81375_(), UuidArgument.m_113853_(context, "uuid"), false) ? 1 : 0)))
            .then(Commands.m_82127_("clear").executes(context -> { ServerPlayer player = context.getSource().m_81375_(); if (holder(player) == null) return 0; data(player).m_128473_("trusted"); GlideRails.syncTrust(player); return 1; }))
            .then(Commands.m_82127_("rail")
                .then(Commands.m_82127_("erase").executes(context -> GlideErase.cast(context.getSource().m_81375_())))
                .then(Commands.m_82127_("anchor").executes(context -> GlideRails.anchor(context.getSource().m_81375_())))
                .then(Commands.m_82127_("save").then(Commands.m_82129_("name", StringArgumentType.word()).executes(context -> GlideRails.save(context.getSource().m_81375_(), StringArgumentType.getString(context, "name"), false))))
                .then(Commands.m_82127_("extend").then(Commands.m_82129_("name", StringArgumentType.word()).executes(context -> GlideRails.save(context.getSource().m_81375_(), StringArgumentType.getString(context, "name"), true))))
                .then(Commands.m_82127_("list").executes(context -> GlideRails.list(context.getSource().m_81375_())))
                .then(Commands.m_82127_("remove").then(Commands.m_82129_("name", StringArgumentType.word()).executes(context -> GlideRails.remove(context.getSource().m_81375_(), StringArgumentType.getString(context, "name")))))
                .then(Commands.m_82127_("remove_id").requires(source -> source.m_6761_(2)).then(Commands.m_82129_("uuid", UuidArgument.m_113850_()).executes(context -> GlideRails.remove(context.getSource().m_81377_(), UuidArgument.m_113853_(context, "uuid"))))))
        );
    }

}
