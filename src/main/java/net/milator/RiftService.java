/*
 * Server-side logic for a rift-portal power. It turns named actions into portal pairs, teleports,
 * attacks and area effects. Each action is gated by unlocked Palladium abilities and charged
 * through pay, which checks a per-action cooldown and spends the rift_meter energy bar. Durable
 * per-player settings live in the "sideways" CompoundTag returned by data: pending endpoints,
 * anchors, cooldowns and the selected pair. Live entities live in an in-memory Session keyed by
 * player UUID: portal pairs, the shield and the singularity well. The player tick handler charges
 * upkeep once per 20 ticks, regenerates or collapses everything, moves the shield and drives the
 * well. Logout, death, server stop and losing the power all end in closeAll, which drops the
 * session and discards its entities.
 */
package net.milator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs")
public final class RiftService {
    /**
     * Runtime-only registry of each owner's live rift entities; nothing here is saved. Entries are
     * created lazily by session and removed only by closeAll.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Ticket type that tick uses to hold the chunks around each open rift, keyed by the rift's
     * UUID; the 40 is passed through as given.
     */
    private static final TicketType<UUID> RIFT_TICKET = TicketType.m_9465_("sideways_rift", UUID::compareTo, 40);

    /**
     * pairs maps a pair number (1 to 3, as returned by selected) to its two rift entities.
     * shieldEnd and wellEnd are game times from now. lastExhaustion starts at -1 as a "no previous
     * reading" marker, so the first tick never rescales exhaustion.
     */
    static final class Session {
        final Map<Integer, RiftEntity[]> pairs = new HashMap<>();
        RiftEntity shield;
        long shieldEnd;
        long wellEnd;
        Endpoint well;
        float lastExhaustion = -1f;
    }

    /**
     * Creates the "sideways" child under DeadmanService.stateRoot on first use, then returns it,
     * so callers can read keys without null checks.
     */
    public static CompoundTag data(ServerPlayer player) {
        CompoundTag root = DeadmanService.stateRoot(player);
        if (!root.m_128441_("sideways")) {
            root.m_128365_("sideways", new CompoundTag());
        }
        return root.m_128469_("sideways");
    }

    /**
     * Returns null when Dampening blocks the power or no power handler exists; unlocked, meter,
     * pay and cast all treat null as "power unavailable".
     */
    public static IPowerHolder holder(LivingEntity entity) {
        if (Dampening.blocked(entity, SidewaysMod.POWER)) {
            return null;
        }
        return PowerManager.getPowerHandler(entity)
                .map(handler -> (IPowerHolder) handler.getPowerHolders().get(SidewaysMod.POWER))
                .orElse(null);
    }

    /**
     * True only when the holder exists, has the ability key and that instance reports isUnlocked,
     * so dampening also switches off every unlock.
     */
    public static boolean unlocked(LivingEntity entity, String ability) {
        IPowerHolder holder = holder(entity);
        return holder != null
                && holder.getAbilities().containsKey(ability)
                && ((AbilityInstance) holder.getAbilities().get(ability)).isUnlocked();
    }

    static EnergyBar meter(ServerPlayer player) {
        IPowerHolder holder = holder(player);
        return holder == null ? null : (EnergyBar) holder.getEnergyBars().get("rift_meter");
    }

    /**
     * Reads time from the level returned by the server's m_129783_, not from the player's own
     * level, so every stored timestamp here uses the same clock whichever dimension the player is
     * in.
     */
    static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    /**
     * Creates a Session on first use; isLive, closePair, damage and pairCount use SESSIONS.get
     * instead, so they never create one.
     */
    static Session session(ServerPlayer player) {
        return SESSIONS.computeIfAbsent(player.m_20148_(), ignored -> new Session());
    }

    public static void tell(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message), true);
    }

    /**
     * Energy ceiling chosen by RiftMath from the two reservoir unlocks; tick pushes it into the
     * meter whenever the bar's max differs.
     */
    static int capacity(ServerPlayer player) {
        return RiftMath.capacity(unlocked(player, "reservoir"), unlocked(player, "deep_reservoir"));
    }

    /**
     * Clamps the stored "pair" into 1..3 with multirift, or to exactly 1 without it; a stored 3
     * becomes 1 once multirift is no longer unlocked.
     */
    static int selected(ServerPlayer player) {
        return Mth.m_14045_(data(player).m_128451_("pair"), 1, unlocked(player, "multirift") ? 3 : 1);
    }

    /**
     * Checks in order: alive and holder, then cooldown, then energy. It charges only after all
     * three pass, so a refused call costs nothing. Callers run their geometry checks before pay
     * for the same reason.
     */
    static boolean pay(ServerPlayer player, String cooldown, int energy, double seconds) {
        if (!player.m_6084_() || player.m_5833_() || holder(player) == null) {
            return false;
        }
        long ready = data(player).m_128469_("cooldowns").m_128454_(cooldown);
        if (now(player) < ready) {
            // Rounds remaining ticks up to whole seconds: 25 ticks left gives (25 + 19) / 20 = 2s.
            tell(player, "Recovering: " + ((ready - now(player) + 19) / 20) + "s");
            return false;
        }
        EnergyBar meter = meter(player);
        if (meter == null || meter.get() < energy) {
            tell(player, "Not enough rift energy.");
            return false;
        }
        meter.add(-energy);
        CompoundTag cooldowns = data(player).m_128469_("cooldowns");
        // The cooldown ends at now plus MutationService's adjustment of the base tick count; for
        // example 0.5 s becomes round(10.0) = 10 ticks before adjustment.
        cooldowns.m_128356_(cooldown, now(player) + MutationService.cooldown(player, Math.round(seconds * 20)));
        // Writes the cooldowns compound back under its key after the update.
        data(player).m_128365_("cooldowns", cooldowns);
        RiftNetwork.hands(player);
        return true;
    }

    static boolean require(ServerPlayer player, String id) {
        if (!unlocked(player, id)) {
            // Turns the ability id into readable text, e.g. "deep_reservoir" becomes "deep
            // reservoir".
            tell(player, "Unlock " + id.replace('_', ' ') + " in your Palladium skill tree first.");
            return false;
        }
        return true;
    }

    /**
     * Dispatches a named action and returns 1 on success or 0 on refusal; unknown names return 0.
     * "close" returns 1 even when the selected pair was not open. "save" writes to
     * anchor_<selected pair>, and "recall" falls back to anchor_1 when no anchor has been
     * selected.
     */
    public static int cast(ServerPlayer player, String action) {
        if (holder(player) == null || player.m_5833_() || !player.m_6084_()) {
            return 0;
        }
        return switch (action) {
            case "weave" -> weave(player);
            case "exchange" -> exchange(player);
            case "place_a" -> place(player, 0);
            case "place_b" -> place(player, 1);
            case "close" -> {
                closePair(player, selected(player));
                tell(player, "Rift pair closed.");
                yield 1;
            }
            case "close_all" -> {
                closeAll(player.m_20148_());
                yield 1;
            }
            case "blink" -> blink(player);
            case "shield" -> shield(player);
            case "cut" -> cut(player);
            case "singularity" -> singularity(player);
            case "mark" -> mark(player);
            case "track" -> track(player, null);
            case "save" -> save(player, "anchor_" + selected(player));
            case "recall" -> {
                String name = data(player).m_128441_("selected_anchor")
                        ? data(player).m_128461_("selected_anchor")
                        : "anchor_1";
                yield open(player, name);
            }
            case "window" -> window(player);
            default -> 0;
        };
    }

    /**
     * Ray-casts to 24 blocks, or 48 with range, and turns the hit into a portal base position and
     * yaw. The default yaw is the player's yaw plus 180, so the portal faces back at the caster.
     */
    static Endpoint aimed(ServerPlayer player) {
        double reach = unlocked(player, "range") ? 48.0D : 24.0D;
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        BlockHitResult hit = player.m_284548_().m_45547_(new ClipContext(
                eye, eye.m_82549_(look.m_82490_(reach)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 position;
        float yaw = player.m_146908_() + 180;
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            Direction face = hit.m_82434_();
            Vec3 normal = Vec3.m_82528_(face.m_122436_());
            // Pushes the base 1.35 blocks out from the struck face along its normal so the portal
            // plane clears the surface.
            Vec3 portalPosition = hit.m_82450_().m_82549_(normal.m_82490_(1.35D));
            // Side faces take the face's own yaw and the floored hit height. An UP face sits the
            // base 0.05 above the hit. A DOWN face drops it 3.10 below, so a 3-tall portal hangs
            // from a ceiling.
            if (face.m_122434_().m_122479_()) {
                yaw = face.m_122435_();
                position = new Vec3(portalPosition.f_82479_, Math.floor(hit.m_82450_().f_82480_), portalPosition.f_82481_);
            } else {
                position = new Vec3(portalPosition.f_82479_,
                        face == Direction.UP ? hit.m_82450_().f_82480_ + 0.05D : hit.m_82450_().f_82480_ - 3.10D,
                        portalPosition.f_82481_);
            }
        } else {
            // On a miss the portal goes at most 4 blocks ahead of the eye, lowered 1 block, so it
            // stands roughly at body height.
            position = eye.m_82549_(look.m_82490_(Math.min(reach, 4.0D))).m_82520_(0.0D, -1.0D, 0.0D);
        }

        Endpoint endpoint = new Endpoint(player.m_9236_().m_46472_(), position, yaw);
        // A rejected spot returns null after messaging; every caller treats null as an abort
        // before paying.
        if (!clearPortal(player.f_8924_, endpoint)) {
            tell(player, "Aim at open space or a surface with room for a 2 \u00d7 3 rift.");
            return null;
        }
        return endpoint;
    }

    /**
     * Rejects invalid endpoints. It calls m_46745_ on the base block position, then tests a
     * standing box on each face of the plane and three thin columns across the width.
     */
    static boolean clearPortal(MinecraftServer server, Endpoint endpoint) {
        if (endpoint == null || !endpoint.valid(server)) {
            return false;
        }
        ServerLevel level = endpoint.level(server);
        level.m_46745_(BlockPos.m_274446_(endpoint.pos()));
        Vec3 right = endpoint.right();
        Vec3 normal = endpoint.normal();

        // Room to stand on both faces of the portal
        for (double side : new double[]{-1.0D, 1.0D}) {
            // Each standing box is 0.8 wide, sits 0.75 from the plane on one side and runs from
            // 0.05 to 2.80 above the base. It must pass m_45772_ and fail m_46855_.
            Vec3 check = endpoint.pos().m_82549_(normal.m_82490_(side * 0.75D));
            AABB area = new AABB(check.f_82479_ - 0.40D, check.f_82480_ + 0.05D, check.f_82481_ - 0.40D, check.f_82479_ + 0.40D, check.f_82480_ + 2.80D, check.f_82481_ + 0.40D);
            if (!level.m_45772_(area) || level.m_46855_(area)) {
                return false;
            }
        }

        // Thin columns across the portal's width
        for (double side : new double[]{-0.85D, 0.0D, 0.85D}) {
            // Columns at -0.85, 0 and 0.85 along the right vector, each 0.24 wide and 2.85 tall,
            // cover the roughly 2 × 3 opening named in the message.
            Vec3 point = endpoint.pos().m_82549_(right.m_82490_(side));
            AABB frame = new AABB(point.f_82479_ - 0.12D, point.f_82480_ + 0.05D, point.f_82481_ - 0.12D,
                    point.f_82479_ + 0.12D, point.f_82480_ + 2.90D, point.f_82481_ + 0.12D);
            if (!level.m_45772_(frame)) {
                return false;
            }
        }
        return true;
    }

    /**
     * pending_<pair> holds the saved endpoints under "a" and "b"; they stay after linking, so
     * placing one end again moves it and reopens the pair.
     */
    static CompoundTag pairTag(ServerPlayer player, int pair) {
        return data(player).m_128469_("pending_" + pair);
    }

    /**
     * which is 0 for endpoint A and 1 for B. The new spot is checked against the other stored
     * endpoint before paying. Once both ends exist the pair is (re)opened.
     */
    static int place(ServerPlayer player, int which) {
        if (!require(player, "rift")) {
            return 0;
        }
        Endpoint endpoint = aimed(player);
        if (endpoint == null) {
            return 0;
        }
        int pair = selected(player);
        CompoundTag pending = pairTag(player, pair);
        Endpoint otherEndpoint = Endpoint.load(pending.m_128469_(which == 0 ? "b" : "a"));
        if (otherEndpoint != null && !compatible(player, endpoint, otherEndpoint)) {
            return 0;
        }
        if (!pay(player, "place", 10, 0.5D)) {
            return 0;
        }

        pending.m_128365_(which == 0 ? "a" : "b", endpoint.save());
        data(player).m_128365_("pending_" + pair, pending);
        Endpoint a = Endpoint.load(pending.m_128469_("a"));
        Endpoint b = Endpoint.load(pending.m_128469_("b"));
        if (a != null && b != null) {
            if (!openPair(player, pair, a, b)) {
                return 0;
            }
            tell(player, "Pair " + pair + " linked. Players and mobs can walk through.");
        } else {
            tell(player, "Portal " + (which == 0 ? "A" : "B") + " set. Place the other endpoint to open the pair.");
        }
        // Stores the opposite endpoint as the next one for weave: placing A (0) stores 1, so the
        // next weave places B.
        data(player).m_128405_("next_" + pair, 1 - which);
        RiftNetwork.sync(player);
        return 1;
    }

    /**
     * Endpoints in different dimensions need the dimensional unlock. In the same dimension they
     * must be at least 4 blocks apart: squared distance 9 (3 blocks) is below 16 and is refused.
     */
    static boolean compatible(ServerPlayer player, Endpoint a, Endpoint b) {
        if (!a.dimension().equals(b.dimension()) && !require(player, "dimensional")) {
            return false;
        }
        if (a.dimension().equals(b.dimension()) && a.pos().m_82557_(b.pos()) < 16.0D) {
            tell(player, "Place the endpoints at least 4 blocks apart.");
            return false;
        }
        return true;
    }

    /**
     * Rechecks both ends, because anchors and tracking reach this without going through place. Any
     * pair already using that number is closed first. Each rift gets the other's endpoint as its
     * destination.
     */
    static boolean openPair(ServerPlayer player, int pair, Endpoint a, Endpoint b) {
        if (!compatible(player, a, b) || !clearPortal(player.f_8924_, a) || !clearPortal(player.f_8924_, b)) {
            tell(player, "A portal endpoint is obstructed or unavailable.");
            return false;
        }
        closePair(player, pair);
        RiftEntity one = spawn(player, a, b, pair, 0);
        RiftEntity two = spawn(player, b, a, pair, 0);
        // If only one entity spawned, it is discarded and the pair is not recorded, so no
        // half-open pair stays in the session.
        if (one == null || two == null) {
            if (one != null) one.m_146870_();
            if (two != null) two.m_146870_();
            return false;
        }
        session(player).pairs.put(pair, new RiftEntity[]{one, two});
        return true;
    }

    /**
     * type is handed to setup: pairs pass 0 and the shield passes 1, matching isLive's mode() 1
     * test. The sound plays only when m_7967_ accepts the entity.
     */
    static RiftEntity spawn(ServerPlayer player, Endpoint endpoint, Endpoint destination, int pair, int type) {
        ServerLevel level = endpoint.level(player.f_8924_);
        if (level == null) {
            return null;
        }
        RiftEntity rift = new RiftEntity((EntityType) SidewaysMod.RIFT.get(), level);
        rift.setup(player.m_20148_(), endpoint, destination, pair, type);
        if (level.m_7967_(rift)) {
            level.m_6263_(null, endpoint.pos().f_82479_, endpoint.pos().f_82480_, endpoint.pos().f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 0.7f, 0.6f);
            return rift;
        }
        return null;
    }

    /**
     * Refuses pair numbers outside 1..3 with multirift, or outside 1..1 without it, and also
     * refuses when the holder is missing.
     */
    public static int selectPair(ServerPlayer player, int pair) {
        if (holder(player) == null || pair < 1 || pair > (unlocked(player, "multirift") ? 3 : 1)) {
            tell(player, "Unlock Multiple Rifts for pairs 2 and 3.");
            return 0;
        }
        data(player).m_128405_("pair", pair);
        tell(player, "Selected pair " + pair);
        return 1;
    }

    /**
     * Names must match 1–24 of [A-Za-z0-9_-]. At six stored anchors a new name is refused, but
     * overwriting an existing name is still allowed. The saved anchor becomes the selected one.
     */
    public static int save(ServerPlayer player, String name) {
        if (!require(player, "anchors")) {
            return 0;
        }
        if (!name.matches("[a-zA-Z0-9_-]{1,24}")) {
            tell(player, "Use 1\u201324 letters, digits, underscores or hyphens for the anchor name.");
            return 0;
        }
        CompoundTag anchors = data(player).m_128469_("anchors");
        if (anchors.m_128440_() >= 6 && !anchors.m_128441_(name)) {
            tell(player, "Six anchors maximum. Delete one first.");
            return 0;
        }
        Endpoint endpoint = aimed(player);
        if (endpoint == null) {
            return 0;
        }
        anchors.m_128365_(name, endpoint.save());
        data(player).m_128365_("anchors", anchors);
        data(player).m_128359_("selected_anchor", name);
        tell(player, "Saved " + name + " in " + endpoint.dimension().m_135782_());
        return 1;
    }

    /**
     * Needs no unlock and returns 1 whether or not the name existed.
     */
    public static int delete(ServerPlayer player, String name) {
        CompoundTag anchors = data(player).m_128469_("anchors");
        anchors.m_128473_(name);
        data(player).m_128365_("anchors", anchors);
        return 1;
    }

    /**
     * Opens a pair from where the player aims to a saved anchor. The pair goes into the currently
     * selected slot and replaces whatever was there, after all checks and a 20-energy, 5-second
     * recall charge.
     */
    public static int open(ServerPlayer player, String name) {
        if (!require(player, "anchors")) {
            return 0;
        }
        Endpoint saved = Endpoint.load(data(player).m_128469_("anchors").m_128469_(name));
        Endpoint origin = aimed(player);
        if (saved == null) {
            tell(player, "No saved anchor named " + name);
            return 0;
        }
        if (origin == null || !compatible(player, origin, saved) || !clearPortal(player.f_8924_, saved)) {
            tell(player, "Anchor exit is obstructed or unavailable.");
            return 0;
        }
        if (!pay(player, "recall", 20, 5.0D)) {
            return 0;
        }
        data(player).m_128359_("selected_anchor", name);
        return openPair(player, selected(player), origin, saved) ? 1 : 0;
    }

    static int weave(ServerPlayer player) {
        // floorMod keeps the index at 0 or 1 for any stored value; with nothing stored yet, weave
        // starts with endpoint A.
        return place(player, Math.floorMod(data(player).m_128451_("next_" + selected(player)), 2));
    }

    /**
     * Draws count + 1 evenly spaced dust points from a to b inclusive; count 18 gives 19 points at
     * steps of 1/18.
     */
    static void seam(ServerLevel level, Vec3 a, Vec3 b, int count) {
        DustParticleOptions particle = new DustParticleOptions(new Vector3f(1.0F, 0.38F, 0.09F), 1.1F);
        for (int i = 0; i <= count; i++) {
            Vec3 point = a.m_165921_(b, i / (double) count);
            level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.025D, 0.025D, 0.025D, 0.0D);
        }
    }

    /**
     * Places 20 dust points at angle steps of π/10, a full ellipse 0.65 wide in x and 1.1 tall in
     * y, in the x–y plane at the center's z.
     */
    static void rupture(ServerLevel level, Vec3 center) {
        for (int i = 0; i < 20; i++) {
            double angle = i * Math.PI / 10.0D;
            Vec3 point = center.m_82520_(Math.cos(angle) * 0.65D, Math.sin(angle) * 1.1D, 0.0D);
            level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.48F, 0.13F), 1.3F), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0D, 0D, 0D, 0D);
        }
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 0.65f, 1.25f);
    }

    /**
     * Short teleport along the full look vector, vertical part included, to 12 blocks or 24 with
     * range. The search walks back from the farthest point toward the player in 0.5-block steps
     * until safe accepts a spot.
     */
    static int blink(ServerPlayer player) {
        if (!require(player, "blink")) {
            return 0;
        }
        Vec3 origin = player.m_20182_();
        Vec3 look = player.m_20154_();
        double maximum = unlocked(player, "range") ? 24.0D : 12.0D;
        Vec3 eye = player.m_146892_();
        BlockHitResult barrier = player.m_284548_().m_45547_(new ClipContext(
                eye, eye.m_82549_(look.m_82490_(maximum)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Keeps 0.8 blocks off the first obstacle: a wall 6.8 blocks from the eye gives distance
        // 6.0, trying 6.0, 5.5 … 1.0. Below 1.0 no step runs and blink fails.
        double distance = Math.min(maximum, eye.m_82554_(barrier.m_82450_()) - 0.8D);
        Vec3 destination = null;
        for (double step = distance; step >= 1.0D; step -= 0.5D) {
            Vec3 candidate = origin.m_82549_(look.m_82490_(step));
            if (safe(player, player.m_284548_(), candidate)) {
                destination = candidate;
                break;
            }
        }
        if (destination == null) {
            tell(player, "No clear space ahead.");
            return 0;
        }
        if (!pay(player, "blink", 10, 2.0D)) {
            return 0;
        }
        // Velocity is saved before the move and restored after, so blinking keeps momentum; fall
        // distance is reset.
        Vec3 motion = player.m_20184_();
        player.m_8999_(player.m_284548_(), destination.f_82479_, destination.f_82480_, destination.f_82481_, player.m_146908_(), player.m_146909_());
        player.m_20256_(motion);
        player.f_19864_ = true;
        player.f_19789_ = 0f;
        // Opens a 60-tick window in which the next cut deals 22 instead of 18 damage.
        data(player).m_128356_("step_combo", now(player) + 60L);
        rupture(player.m_284548_(), origin.m_82520_(0.0D, 1.0D, 0.0D));
        rupture(player.m_284548_(), destination.m_82520_(0.0D, 1.0D, 0.0D));
        seam(player.m_284548_(), origin.m_82520_(0.0D, 1.0D, 0.0D), destination.m_82520_(0.0D, 1.0D, 0.0D), 18);
        return 1;
    }

    /**
     * Swaps positions with a hurtable living target. Neither entity may pass the m_20159_ or
     * m_20160_ checks.
     */
    static int exchange(ServerPlayer player) {
        if (!require(player, "exchange")) {
            return 0;
        }
        LivingEntity target = target(player, unlocked(player, "range") ? 24.0D : 12.0D);
        if (target == null || !canHurt(player, target) || target.m_20159_() || target.m_20160_() || player.m_20159_() || player.m_20160_()) {
            tell(player, "Aim at an enemy with room to exchange places.");
            return 0;
        }
        Vec3 origin = player.m_20182_();
        Vec3 targetOrigin = target.m_20182_();
        ServerLevel level = player.m_284548_();
        // Each destination box is the entity's current box shifted by the swap offset, so each
        // body's size is tested at the other's spot.
        AABB playerDestination = player.m_20191_().m_82383_(targetOrigin.m_82546_(origin));
        AABB targetDestination = target.m_20191_().m_82383_(origin.m_82546_(targetOrigin));
        // Any failure here or in the entity check below returns 0 silently, with no message and no
        // charge.
        if (playerDestination.f_82289_ < level.m_141937_() || playerDestination.f_82292_ > level.m_151558_()
                || targetDestination.f_82289_ < level.m_141937_() || targetDestination.f_82292_ > level.m_151558_()
                || !level.m_6857_().m_61935_(playerDestination) || !level.m_6857_().m_61935_(targetDestination)
                || level.m_186434_(player, playerDestination).iterator().hasNext()
                || level.m_186434_(target, targetDestination).iterator().hasNext()
                || level.m_46855_(playerDestination) || level.m_46855_(targetDestination)) {
            return 0;
        }
        // Other pickable, non-spectator entities in either box block the swap; the swap partner
        // itself is excluded from the test.
        if (!level.m_6249_(player, playerDestination, entry -> entry != target && !entry.m_5833_() && entry.m_6087_()).isEmpty()
                || !level.m_6249_(target, targetDestination, entry -> entry != player && !entry.m_5833_() && entry.m_6087_()).isEmpty()) {
            return 0;
        }
        if (!pay(player, "exchange", 30, 12.0D)) {
            return 0;
        }
        target.m_6021_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        player.m_8999_(level, targetOrigin.f_82479_, targetOrigin.f_82480_, targetOrigin.f_82481_, player.m_146908_(), player.m_146909_());
        target.f_19789_ = 0;
        player.f_19789_ = 0;
        target.f_19864_ = true;
        player.f_19864_ = true;
        rupture(level, origin.m_82520_(0, 1, 0));
        rupture(level, targetOrigin.m_82520_(0, 1, 0));
        return 1;
    }

    /**
     * Toggles: with a shield already up it is discarded for free and returns 1. Otherwise it pays
     * 8 energy and a 10-second cooldown and spawns a type-1 rift for 120 ticks.
     */
    static int shield(ServerPlayer player) {
        if (!require(player, "shield")) {
            return 0;
        }
        Session session = session(player);
        if (session.shield != null) {
            session.shield.m_146870_();
            session.shield = null;
            return 1;
        }
        if (!pay(player, "shield", 8, 10.0D)) {
            return 0;
        }
        // The look vector with y zeroed and normalized puts the shield 1.5 blocks ahead on the
        // horizontal plane.
        Endpoint endpoint = new Endpoint(player.m_9236_().m_46472_(), player.m_20182_().m_82549_(player.m_20154_().m_82542_(1D, 0D, 1D).m_82541_().m_82490_(1.5D)), player.m_146908_());
        session.shield = spawn(player, endpoint, null, selected(player), 1);
        session.shieldEnd = now(player) + 120L;
        return 1;
    }

    /**
     * Returns the nearest living entity whose box, grown by 0.25, the eye ray enters before the
     * first block hit. Squared distances are compared throughout.
     */
    static LivingEntity target(ServerPlayer player, double reach) {
        Vec3 eye = player.m_146892_();
        Vec3 vector = eye.m_82549_(player.m_20154_().m_82490_(reach));
        BlockHitResult block = player.m_284548_().m_45547_(new ClipContext(eye, vector, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double max = block.m_82450_().m_82557_(eye);
        LivingEntity best = null;
        // The search box is the player's box stretched along the ray and grown by 1, so only
        // entities near the ray are tested.
        for (LivingEntity candidate : player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82369_(player.m_20154_().m_82490_(reach)).m_82400_(1.0D),
                entry -> entry != player && entry.m_6084_() && !entry.m_5833_())) {
            AABB box = candidate.m_20191_().m_82400_(0.25D);
            Optional<Vec3> hit = box.m_82371_(eye, vector);
            if (hit.isPresent() && hit.get().m_82557_(eye) < max) {
                max = hit.get().m_82557_(eye);
                best = candidate;
            }
        }
        return best;
    }

    static boolean canHurt(ServerPlayer player, LivingEntity entity) {
        // Refuses allies (m_7307_). Other players count only when the server's m_129799_ and the
        // player's m_7099_ both allow it.
        return !player.m_7307_(entity) && (!(entity instanceof Player other) || player.f_8924_.m_129799_() && player.m_7099_(other));
    }

    /**
     * Strikes a living target in reach (12, or 20 with range). With no target it instead tries to
     * break the block within 6 blocks.
     */
    static int cut(ServerPlayer player) {
        if (!require(player, "cut")) {
            return 0;
        }
        LivingEntity target = target(player, unlocked(player, "range") ? 20.0D : 12.0D);
        if (target == null) {
            Vec3 eye = player.m_146892_();
            BlockHitResult hit = player.m_284548_().m_45547_(new ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(6.0D)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            BlockPos pos = hit.m_82425_();
            ServerLevel level = player.m_284548_();
            // Block breaking needs m_36326_, m_7966_ and a non-negative m_60800_ value. The Forge
            // break event is posted before paying, and a negative result from it refuses the cut.
            if (hit.m_6662_() == HitResult.Type.BLOCK && !player.m_5833_() && player.m_36326_()
                    && level.m_7966_(player, pos) && !(level.m_8055_(pos).m_60800_(level, pos) < 0.0F)) {
                int expected = ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(), player, pos);
                if (expected < 0 || !pay(player, "cut", 25, 8.0D)) {
                    return 0;
                }
                level.m_46953_(pos, true, player);
                return 1;
            }
            tell(player, "Aim at a creature or breakable block within 6 blocks.");
            return 0;
        }
        if (!canHurt(player, target) || !pay(player, "cut", 25, 8.0D)) {
            return 0;
        }
        // The step_combo window is read and then removed either way, so one blink boosts at most
        // one cut.
        boolean enhanced = data(player).m_128454_("step_combo") > now(player);
        data(player).m_128473_("step_combo");
        target.m_6469_(player.m_269291_().m_269075_(player), enhanced ? 22f : 18f);
        Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        seam(player.m_284548_(), player.m_146892_(), center, 18);
        // A vector at the player's yaw plus 90° lets the second seam run diagonally across the
        // target, from lower left to upper right.
        Vec3 side = Vec3.m_82498_(0.0f, player.m_146908_() + 90.0f);
        seam(player.m_284548_(), center.m_82549_(side.m_82490_(-1.0D)).m_82520_(0.0D, -1.0D, 0.0D),
                center.m_82549_(side).m_82520_(0.0D, 1.0D, 0.0D), 16);
        player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.9f, 0.6f);
        player.m_284548_().m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 3, 0.4D, 0.6D, 0.4D, 0.0D);
        return 1;
    }

    /**
     * Remembers any living entity in 32 blocks by UUID and display name, allies included, for a
     * later argument-less track.
     */
    static int mark(ServerPlayer player) {
        if (!require(player, "tracking")) {
            return 0;
        }
        LivingEntity target = target(player, 32.0D);
        if (target == null) {
            tell(player, "Aim at a player or mob within 32 blocks.");
            return 0;
        }
        data(player).m_128362_("tracked", target.m_20148_());
        data(player).m_128359_("tracked_name", target.m_7755_().getString());
        tell(player, "Remembered " + target.m_7755_().getString());
        return 1;
    }

    /**
     * With a username, looks the target up in the online player list. Without one, it searches
     * every loaded level for the marked UUID. Self, dead and spectator targets are refused.
     */
    public static int track(ServerPlayer player, String username) {
        if (!require(player, "tracking")) {
            return 0;
        }
        Entity target = username == null ? null : player.f_8924_.m_6846_().m_11255_(username);
        if (username == null && data(player).m_128403_("tracked")) {
            for (ServerLevel level : player.f_8924_.m_129785_()) {
                target = level.m_8791_(data(player).m_128342_("tracked"));
                if (target != null) {
                    break;
                }
            }
        }
        if (target == null || !target.m_6084_() || target == player || target.m_5833_()) {
            tell(player, "Target unavailable. Mark a loaded mob or choose an online player.");
            return 0;
        }
        // Try eight spots in a ring around the target for the exit portal
        Endpoint away = null;
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0D;
            // Ring of radius 3 at 45° steps: i = 2 gives angle π/2, offset (+3, 0, 0) and yaw
            // -90°. The first spot clearPortal accepts wins.
            Vec3 position = target.m_20182_().m_82520_(Math.sin(angle) * 3.0D, 0.0D, Math.cos(angle) * 3.0D);
            Endpoint candidate = new Endpoint(target.m_9236_().m_46472_(), position, (float) Math.toDegrees(-angle));
            if (clearPortal(player.f_8924_, candidate)) {
                away = candidate;
                break;
            }
        }
        // The origin is computed even when no exit was found, so aimed may still send its own
        // message first.
        Endpoint origin = aimed(player);
        if (origin == null || away == null || !compatible(player, origin, away)) {
            tell(player, "No safe rift space near the target.");
            return 0;
        }
        if (!pay(player, "tracking", 30, 30.0D)) {
            return 0;
        }
        return openPair(player, selected(player), origin, away) ? 1 : 0;
    }

    /**
     * Shows the names of up to 8 living entities within ±12 horizontally and ±6 vertically of the
     * selected anchor, joined by commas. It calls m_46745_ on the anchor position first and
     * charges 8 energy and a 6-second cooldown.
     */
    static int window(ServerPlayer player) {
        if (!require(player, "window")) {
            return 0;
        }
        Endpoint endpoint = Endpoint.load(data(player).m_128469_("anchors").m_128469_(data(player).m_128461_("selected_anchor")));
        if (endpoint == null || !endpoint.valid(player.f_8924_)) {
            tell(player, "Save or recall an anchor first.");
            return 0;
        }
        if (!endpoint.dimension().equals(player.m_9236_().m_46472_()) && !require(player, "dimensional")) {
            return 0;
        }
        if (!pay(player, "window", 8, 6.0D)) {
            return 0;
        }
        ServerLevel level = endpoint.level(player.f_8924_);
        level.m_46745_(BlockPos.m_274446_(endpoint.pos()));
        String entities = level.m_45976_(LivingEntity.class,
                new AABB(endpoint.pos().m_82520_(-12, -6, -12), endpoint.pos().m_82520_(12, 6, 12)))
                .stream()
                .limit(8)
                .map(entity -> entity.m_7755_().getString())
                .reduce((left, right) -> left + ", " + right)
                .orElse("No creatures in sight");
        player.m_5661_(Component.m_237113_("Rift glimpse \u2014 " + data(player).m_128461_("selected_anchor") + ": " + entities), true);
        return 1;
    }

    /**
     * Places a 100-tick gravity well at the aimed spot for 80 energy and a 90-second cooldown; a
     * new well replaces any running one.
     */
    static int singularity(ServerPlayer player) {
        if (!require(player, "singularity")) {
            return 0;
        }
        Endpoint well = aimed(player);
        if (well == null || !pay(player, "singularity", 80, 90.0D)) {
            return 0;
        }
        Session session = session(player);
        session.well = well;
        session.wellEnd = now(player) + 100L;
        player.m_284548_().m_5594_(null, BlockPos.m_274446_(well.pos()), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.0f, 0.5f);
        return 1;
    }

    /**
     * Expiry is checked first. The well runs in its own endpoint's level, not the player's current
     * one.
     */
    static void tickWell(ServerPlayer player, Session session) {
        if (session.well == null) {
            return;
        }
        if (now(player) >= session.wellEnd) {
            session.well = null;
            return;
        }
        ServerLevel level = session.well.level(player.f_8924_);
        Vec3 center = session.well.pos().m_82520_(0.0D, 1.5D, 0.0D);
        if (now(player) % 2L == 0L) {
            // Every other tick, 12 dust points at π/6 steps rotate by 0.23 radians per tick. Their
            // radii cycle 0.6, 1.4, 2.2 by i % 3, with a vertical wobble of ±0.45.
            double angleOffset = now(player) * 0.23D;
            for (int i = 0; i < 12; i++) {
                double angle = angleOffset + i * Math.PI / 6.0D;
                double radius = 0.6D + (i % 3) * 0.8D;
                Vec3 point = center.m_82520_(Math.cos(angle) * radius, Math.sin(angle * 2.0D) * 0.45D, Math.sin(angle) * radius);
                level.m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.30F, 0.05F), 1.5F), point.f_82479_, point.f_82480_, point.f_82481_, 1, 0D, 0D, 0D, 0D);
            }
            level.m_8767_(ParticleTypes.f_123762_, center.f_82479_, center.f_82480_, center.f_82481_, 2, 0.2D, 0.2D, 0.2D, 0D);
        }
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class,
                new AABB(center.m_82520_(-7, -7, -7), center.m_82520_(7, 7, 7)),
                entry -> entry != player && !entry.m_5833_() && entry.m_6084_());
        for (LivingEntity victim : nearby) {
            if (!canHurt(player, victim)) {
                continue;
            }
            Vec3 toCenter = center.m_82546_(victim.m_20182_().m_82520_(0.0D, victim.m_20206_() * 0.5D, 0.0D));
            double distance = toCenter.m_82553_();
            // The box query is narrowed to a 7-block sphere, and the ray from the center to the
            // victim's eye must miss all blocks.
            if (distance > 7.0D || level.m_45547_(new ClipContext(center, victim.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS) {
                continue;
            }
            // Beyond 0.4 blocks a victim gains 0.12 toward the center, then its whole velocity is
            // scaled by 0.92, so the pull settles instead of overshooting.
            if (distance > 0.4D) {
                victim.m_20256_(victim.m_20184_().m_82549_(toCenter.m_82541_().m_82490_(0.12D)).m_82490_(0.92D));
            }
            victim.f_19864_ = true;
            // Within 2.5 blocks a victim takes 6 damage on ticks where time is a multiple of 20,
            // once per second.
            if (distance < 2.5D && now(player) % 20L == 0L) {
                victim.m_6469_(player.m_269291_().m_269075_(player), 6.0f);
            }
        }
    }

    /**
     * A rift counts as live only while its owner's session holds this exact instance, as the
     * shield when mode() is 1 or in its pair slot. Entities replaced or closed by closePair or
     * closeAll report false.
     */
    public static boolean isLive(RiftEntity rift) {
        Session session = SESSIONS.get(rift.owner);
        if (session == null) {
            return false;
        }
        if (rift.mode() == 1) {
            return session.shield == rift;
        }
        RiftEntity[] pair = session.pairs.get(rift.pair());
        return pair != null && (pair[0] == rift || pair[1] == rift);
    }

    /**
     * Removes the pair from the session before discarding both entities; a missing session or
     * unused pair number does nothing.
     */
    public static void closePair(ServerPlayer player, int pair) {
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null) {
            return;
        }
        RiftEntity[] rifts = session.pairs.remove(pair);
        if (rifts != null) {
            for (RiftEntity rift : rifts) {
                rift.m_146870_();
            }
        }
    }

    /**
     * Removes the whole session, so the well, the shield and lastExhaustion are forgotten too;
     * session builds a fresh one on next use.
     */
    public static void closeAll(UUID owner) {
        Session session = SESSIONS.remove(owner);
        if (session == null) {
            return;
        }
        session.pairs.values().forEach(entities -> {
            for (RiftEntity rift : entities) {
                rift.m_146870_();
            }
        });
        if (session.shield != null) {
            session.shield.m_146870_();
        }
    }

    /**
     * A spot passes when its block position is inside the world border and the entity's height
     * fits between the min and max build heights. The entity's box moved there and shrunk by 0.001
     * must also pass m_45756_ and fail m_46855_.
     */
    static boolean safe(Entity entity, ServerLevel level, Vec3 position) {
        if (!level.m_6857_().m_61937_(BlockPos.m_274446_(position)) || position.f_82480_ < level.m_141937_() || position.f_82480_ + entity.m_20206_() > level.m_151558_()) {
            return false;
        }
        level.m_46745_(BlockPos.m_274446_(position));
        AABB box = entity.m_20191_().m_82383_(position.m_82546_(entity.m_20182_())).m_82406_(0.001D);
        return level.m_45756_(entity, box) && !level.m_46855_(box);
    }

    /**
     * Moves living entities within 4 blocks that crossed this rift's plane during the tick. The
     * crossing is detected from a stored center per entity in previousCenters. Entities with a
     * pending sideways_transit_until are skipped, which stops an instant bounce back through the
     * exit.
     */
    public static void transit(RiftEntity rift, ServerLevel level) {
        Endpoint from = rift.endpoint();
        Endpoint to = rift.destination;
        ServerLevel destinationLevel = to.level(level.m_7654_());
        if (destinationLevel == null) {
            return;
        }
        Set<UUID> seen = new HashSet<>();
        for (Entity entity : level.m_6249_(rift, rift.m_20191_().m_82400_(4.0D),
                candidate -> candidate instanceof LivingEntity && !candidate.m_5833_() && candidate.m_6084_() && !candidate.m_20159_() && !candidate.m_20160_())) {
            seen.add(entity.m_20148_());
            Vec3 current = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
            Vec3 previous = rift.previousCenters.put(entity.m_20148_(), current);
            // An entity seen for the first time uses its f_19854_, f_19855_ and f_19856_ fields,
            // so a crossing on the first tick near the rift is still caught.
            if (previous == null) {
                previous = new Vec3(entity.f_19854_, entity.f_19855_ + entity.m_20206_() * 0.5D, entity.f_19856_);
            }
            long time = level.m_7654_().m_129783_().m_46467_();
            if (entity.getPersistentData().m_128454_("sideways_transit_until") > time) {
                continue;
            }
            // Signed distances to the portal plane before and after this tick
            double beforeDistance = previous.m_82546_(from.pos()).m_82526_(from.normal());
            double afterDistance = current.m_82546_(from.pos()).m_82526_(from.normal());
            // Fraction of the tick at which the plane was hit: before 0.3 and after -0.2 give 0.3
            // / 0.5 = 0.6. Equal distances give 0 to avoid dividing by zero.
            double fraction = Math.abs(beforeDistance - afterDistance) < 1.0E-7D ? 0.0D
                    : Mth.m_14008_(beforeDistance / (beforeDistance - afterDistance), 0.0D, 1.0D);
            Vec3 crossing = previous.m_165921_(current, fraction).m_82546_(from.pos());
            double side = crossing.m_82526_(from.right());
            // RiftMath.crosses gets the two signed distances, the lateral and vertical offsets of
            // the crossing point, and 2.0 and 3.0. Bodies wider than 1.9 or taller than 2.9 never
            // pass.
            if (!RiftMath.crosses(beforeDistance, afterDistance, side, crossing.f_82480_, 2.0D, 3.0D)
                    || entity.m_20205_() > 1.9D || entity.m_20206_() > 2.9D) {
                continue;
            }

            // The exit keeps the entry side's sign on the destination normal, at 0.75 plus half
            // the width. A 0.6-wide player entering from the positive side lands 1.05 out on the
            // positive side. The lateral offset is mirrored, and the height keeps where the body
            // crossed, never below the base.
            double sign = beforeDistance >= 0.0D ? 1.0D : -1.0D;
            Vec3 destination = to.pos()
                    .m_82549_(to.normal().m_82490_(sign * (0.75D + entity.m_20205_() / 2.0F)))
                    .m_82549_(to.right().m_82490_(-side))
                    .m_82520_(0.0D, Math.max(0.0D, crossing.f_82480_ - entity.m_20206_() * 0.5D), 0.0D);
            if (!safe(entity, destinationLevel, destination)) {
                continue;
            }
            // RiftMath.rotation is used as radians: velocity is turned by its negative, and the
            // yaw gains it converted to degrees.
            double rotationYaw = RiftMath.rotation(from.yaw(), to.yaw());
            Vec3 velocity = entity.m_20184_().m_82524_((float) -rotationYaw);
            Entity moved = teleport(entity, destinationLevel, destination, entity.m_146908_() + (float) Math.toDegrees(rotationYaw));
            if (moved != null) {
                moved.m_20256_(velocity);
                moved.f_19789_ = 0;
                moved.f_19864_ = true;
                moved.getPersistentData().m_128356_("sideways_transit_until", time + 20L);
            }
        }
        // Drops stored centers for entities no longer near the rift, so the map only holds current
        // neighbours.
        rift.previousCenters.keySet().retainAll(seen);
    }

    /**
     * Players changing level first post EntityTravelToDimensionEvent, and a canceled event aborts
     * with null. Players then move with m_8999_. Other entities move with m_7678_ in the same
     * level, or through changeDimension, whose teleporter places the result at the destination
     * with the given yaw.
     */
    static Entity teleport(Entity entity, ServerLevel level, Vec3 destination, float yaw) {
        if (entity instanceof ServerPlayer && entity.m_9236_() != level
                && MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(entity, level.m_46472_()))) {
            return null;
        }
        if (entity instanceof ServerPlayer player) {
            player.m_8999_(level, destination.f_82479_, destination.f_82480_, destination.f_82481_, yaw, player.m_146909_());
            return player;
        }
        if (entity.m_9236_() == level) {
            entity.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, yaw, entity.m_146909_());
            return entity;
        }
        return entity.changeDimension(level, new ITeleporter() {
            @Override
            public Entity placeEntity(Entity traveller, ServerLevel fromLevel, ServerLevel toLevel, float ignoredYaw, Function<Boolean, Entity> repositioner) {
                Entity result = repositioner.apply(false);
                if (result != null) {
                    result.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, yaw, traveller.m_146909_());
                }
                return result;
            }
        });
    }

    /**
     * Discards projectiles within 0.65 of the portal plane, 1.2 of its center along the width and
     * 0 to 3 blocks above its base.
     */
    public static void blockProjectiles(RiftEntity rift, ServerLevel level) {
        for (Projectile projectile : level.m_45976_(Projectile.class, rift.m_20191_().m_82400_(1.0D))) {
            Vec3 relative = projectile.m_20182_().m_82546_(rift.m_20182_());
            if (Math.abs(relative.m_82526_(rift.endpoint().normal())) < 0.65D
                    && Math.abs(relative.m_82526_(rift.endpoint().right())) < 1.2D
                    && relative.f_82480_ >= 0.0D && relative.f_82480_ <= 3.0D) {
                projectile.m_146870_();
            }
        }
    }

    /**
     * Runs at the end of each server player tick. Without the power, or when the player fails the
     * m_6084_ or m_5833_ checks, everything is closed every tick.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (holder(player) == null || !player.m_6084_() || player.m_5833_()) {
            closeAll(player.m_20148_());
            return;
        }

        Session session = session(player);
        EnergyBar meter = meter(player);
        float exhaustion = player.m_36324_().m_150380_();
        // With stamina, each exhaustion increase is cut to 60%: from 1.0 to 2.0 is stored as 1.6.
        // The reading is recorded every tick, so the cut applies per tick only.
        if (unlocked(player, "stamina") && session.lastExhaustion >= 0 && exhaustion > session.lastExhaustion) {
            exhaustion = session.lastExhaustion + (exhaustion - session.lastExhaustion) * 0.6f;
            player.m_36324_().m_150378_(exhaustion);
        }
        session.lastExhaustion = exhaustion;

        if (meter != null) {
            int max = capacity(player);
            if (meter.getMax() != max) {
                meter.setOverriddenMaxValue(max);
                meter.setMax(max);
            }
            // Fills the meter once on first tick, or again whenever initialize_meter is set, then
            // records meter_initialized.
            if (data(player).m_128471_("initialize_meter") || !data(player).m_128471_("meter_initialized")) {
                meter.set(max);
                data(player).m_128473_("initialize_meter");
                data(player).m_128379_("meter_initialized", true);
            }
            // Once per 20 ticks: RiftMath upkeep for the open pairs plus 4 for an active shield.
            // If it reaches or exceeds the current energy, everything collapses and the meter is
            // zeroed. Otherwise it is subtracted.
            if (now(player) % 20L == 0L) {
                int pairs = session.pairs.size();
                int upkeep = RiftMath.upkeep(pairs, unlocked(player, "efficiency"), unlocked(player, "perpetual"))
                        + (session.shield != null ? 4 : 0);
                if (upkeep > 0 && upkeep >= meter.get()) {
                    session.pairs.values().forEach(entities -> {
                        for (RiftEntity rift : entities) rift.m_146870_();
                    });
                    session.pairs.clear();
                    if (session.shield != null) {
                        session.shield.m_146870_();
                        session.shield = null;
                    }
                    meter.set(0);
                    tell(player, "Rift energy exhausted \u2014 portals collapsed.");
                } else if (upkeep > 0) {
                    meter.add(-upkeep);
                } else if (pairs == 0 || unlocked(player, "perpetual")) {
                    meter.add(unlocked(player, "stamina") ? 8 : 5);
                }
                // Keep the chunks around open rifts loaded
                for (RiftEntity[] pair : session.pairs.values()) {
                    for (RiftEntity rift : pair) {
                        ((ServerLevel) rift.m_9236_()).m_7726_()
                                .m_8387_(RIFT_TICKET, new ChunkPos(rift.m_20183_()), 2, rift.m_20148_());
                    }
                }
                RiftNetwork.sync(player);
            }
        }

        if (session.shield != null) {
            if (now(player) < session.shieldEnd && session.shield.m_9236_() == player.m_9236_()) {
                // The shield is moved each tick to 1.5 blocks along m_82498_ of pitch 0 and the
                // player's yaw. It is discarded once shieldEnd passes or the player is in a
                // different level from it.
                Vec3 position = player.m_20182_().m_82549_(Vec3.m_82498_(0f, player.m_146908_()).m_82490_(1.5D));
                session.shield.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_(), 0f);
            } else {
                session.shield.m_146870_();
                session.shield = null;
            }
        }
        tickWell(player, session);
    }

    /**
     * An active shield cancels the hit when the source position lies in front of the player. The
     * dot product of the unit direction to the source with the facing must exceed 0.35, about
     * within 69.5°. Damage tagged f_268738_ is never blocked.
     */
    @SubscribeEvent
    public static void damage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || holder(player) == null) {
            return;
        }
        Session session = SESSIONS.get(player.m_20148_());
        Vec3 direction = event.getSource().m_7270_();
        if (session != null && session.shield != null && direction != null
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_)
                && direction.m_82546_(player.m_20182_()).m_82541_().m_82526_(Vec3.m_82498_(0f, player.m_146908_())) > 0.35D) {
            event.setCanceled(true);
            return;
        }
        // Reflexes halve damage that has an m_7640_ entity and lacks the f_268738_ tag, at most
        // once per 160 ticks (8 s).
        if (unlocked(player, "reflexes") && !event.getSource().m_269533_(DamageTypeTags.f_268738_)
                && event.getSource().m_7640_() != null) {
            long current = now(player);
            if (current >= data(player).m_128454_("reflex_until")) {
                event.setAmount(event.getAmount() * 0.5f);
                data(player).m_128356_("reflex_until", current + 160L);
            }
        }
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        // Scales fall damage by 0.35 for any living entity with durability unlocked.
        if (unlocked(event.getEntity(), "durability")) {
            event.setDamageMultiplier(event.getDamageMultiplier() * 0.35f);
        }
    }

    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent event) {
        if (unlocked(event.getEntity(), "agility")) {
            LivingEntity entity = event.getEntity();
            // Adds 0.18 to vertical speed at jump time.
            entity.m_20256_(entity.m_20184_().m_82520_(0.0D, 0.18D, 0.0D));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        closeAll(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            closeAll(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original && event.getEntity() instanceof ServerPlayer entity) {
            // Copies the original's sideways compound via m_6426_ into the new player's persistent
            // data under "sideways"; live entities are not carried over.
            entity.getPersistentData().m_128365_("sideways", data(original).m_6426_());
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Iterates a copy of the keys because closeAll removes entries from SESSIONS while the
        // loop runs.
        for (UUID owner : new ArrayList<>(SESSIONS.keySet())) {
            closeAll(owner);
        }
    }

    /**
     * Reports 0 when no session exists, without creating one.
     */
    public static int pairCount(ServerPlayer player) {
        Session session = SESSIONS.get(player.m_20148_());
        return session == null ? 0 : session.pairs.size();
    }
}
