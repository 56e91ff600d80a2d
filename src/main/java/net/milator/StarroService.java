/*
 * Lets a player holding the Starro power capture nearby mobs or players as hosts and steer them
 * each server tick. recruit checks eligibility, range, sight and slot capacity, builds a lease and
 * hands it to attach, which stores a Link in the static links map. serverTick then runs every link
 * through tick, which either releases the host or picks a target or goal and moves it through step
 * and waypoint. Player hosts also keep their lease in StarroHistory so a capture can resume after
 * logout. They break free when lease resistance reaches 100, and the event handlers release hosts
 * on death, logout, dimension change, unload and server stop.
 */
package net.milator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.mixin.ConnectionFloatingAccessor;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs")
public final class StarroService {
    /**
     * HOLD gives no goal, so the host only falls or sinks in place; MARK chases a single entity,
     * while PLAYERS and HOSTILES pick the nearest match each tick.
     */
    public enum Order { FOLLOW, HOLD, MOVE, MARK, PLAYERS, HOSTILES }
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "starro");
    /**
     * AI keeps the mob's saved flag in persistent data so join can restore it if the mob reloads
     * unlinked; IMMUNE holds a game time before which eligible refuses the entity.
     */
    static final String AI = "sbs_starro_saved_ai", IMMUNE = "sbs_starro_immunity";
    // planner is the host itself for mobs, otherwise a stand-in mob used only to compute paths
    static final class Link { final LivingEntity host; final ServerPlayer owner; final boolean ai; final LivingEntity previous; final StarroHistory.Lease lease; final Mob planner; Order order = Order.FOLLOW; Vec3 goal, recoil = Vec3.f_82478_; UUID mark; Path path; long pathAt, lastInput = -1, inputAt = -100, lastStrike = -100; boolean focused, jump; int focus, cycle = -1; Link(ServerPlayer p, LivingEntity h, StarroHistory.Lease l){owner=p;host=h;lease=l;ai=h instanceof Mob m&&m.m_21525_();previous=h instanceof Mob m?m.m_5448_():null;planner=h instanceof Mob m?m:(Mob)EntityType.f_20501_.m_20615_(p.m_9236_());if(planner!=null&&planner!=h){planner.m_21557_(true);planner.m_20242_(true);}}}
    /**
     * Keyed by host UUID, so an entity has at most one owner; insertion order gives each owner's
     * hosts a stable index in the FOLLOW ring.
     */
    static final Map<UUID, Link> links = new LinkedHashMap<>();

    /**
     * The single clock for lease expiry, cooldowns, immunity, strike timing and path refresh.
     */
    static long now(ServerPlayer p) { return p.f_8924_.m_129783_().m_46467_(); }
    /**
     * Compares by identity, so a map entry whose host is a different object for the same UUID does
     * not count.
     */
    public static boolean controlled(Entity e) { var l = links.get(e.m_20148_()); return l != null && l.host == e; }
    /**
     * Returns null when Dampening blocks the power or the player has no Starro holder; callers
     * treat null as "power unavailable".
     */
    public static IPowerHolder holder(ServerPlayer p) { return Dampening.blocked(p, POWER) ? null : PowerManager.getPowerHandler(p).map(h -> (IPowerHolder) h.getPowerHolders().get(POWER)).orElse(null); }
    /**
     * Used both for owners, who must be free to command, and for candidate player hosts, who
     * cannot be taken while another control effect holds them.
     */
    static boolean freeMind(ServerPlayer p) { return p.m_6084_() && !p.m_5833_() && !controlled(p) && !DeadmanGhost.active(p) && !DeadmanService.possessing(p) && !DeadmanService.controlled(p) && !NegativeManService.projecting(p) && !CompressService.captured(p) && !StatueService.active(p) && !ManchesterService.locked(p) && !CyborgService.autopilot(p) && ClayfaceService.form(p) != 3; }
    public static boolean ready(ServerPlayer p) { return p != null && freeMind(p) && holder(p) != null; }
    /**
     * A missing holder or ability counts as not unlocked.
     */
    static boolean trained(ServerPlayer p, String id) { var h = holder(p); var a = h == null ? null : h.getAbilities().get(id); return a != null && a.isUnlocked(); }
    /**
     * Creates the compound on first use so callers can write into the returned tag; it holds the
     * initialized flag and the "<id>_at" cooldown ends.
     */
    static CompoundTag data(ServerPlayer p) { var n = p.getPersistentData(); if (!n.m_128441_("sbs_starro_power")) n.m_128365_("sbs_starro_power", new CompoundTag()); return n.m_128469_("sbs_starro_power"); }
    /**
     * The lower of the config cap and 12 with brood, or 6 without; e.g. a cap of 8 with brood
     * gives 8.
     */
    static int capacity(ServerPlayer p) { return Math.min(ServerConfig.i(ServerConfig.STARRO_CAP), trained(p, "brood") ? 12 : 6); }
    /**
     * Ender dragon, wither and warden take three slots; everything else takes one.
     */
    static int weight(LivingEntity e) { return e instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon || e instanceof net.minecraft.world.entity.boss.wither.WitherBoss || e instanceof net.minecraft.world.entity.monster.warden.Warden ? 3 : 1; }
    /**
     * Live links count their weight, and each unexpired lease of this owner with no live link (an
     * offline captive) counts one. A wither, two zombies and one offline captive give 3+1+1+1 = 6.
     */
    static int used(ServerPlayer p) { int n = 0; for (var l : links.values()) if (l.owner == p) n += weight(l.host); for (var e : StarroHistory.get(p.f_8924_).leases.entrySet()) if (e.getValue().owner.equals(p.m_20148_()) && !links.containsKey(e.getKey()) && e.getValue().until > now(p)) n++; return n; }
    /**
     * Hosts farther than this from the owner are released in tick; the value is squared there
     * before comparing.
     */
    static double tether(ServerPlayer p) { return trained(p, "reach") ? 96.0 : 48.0; }
    public static boolean eligible(ServerPlayer owner, LivingEntity e) {
        // Only mobs and server players qualify, and only in the owner's level, while alive and
        // past any immunity time.
        if (e == owner || (!(e instanceof Mob) && !(e instanceof ServerPlayer)) || !e.m_6084_() || e.m_213877_() || e.m_5833_() || e.m_9236_() != owner.m_9236_() || controlled(e) || e.getPersistentData().m_128454_(IMMUNE) > now(owner)) return false;
        // Player hosts also need the config switch on, owner.m_7099_(p) true, no Starro power of
        // their own and a free mind.
        if (e instanceof ServerPlayer p && (!ServerConfig.on(ServerConfig.STARRO_PLAYERS) || !owner.m_7099_(p) || p.m_7500_() || !p.f_8924_.m_129799_() || SuperpowerUtil.hasSuperpower(p, POWER) || !freeMind(p) || GlideService.locked(p))) return false;
        return !DeadmanService.controlled(e) && !ManchesterService.CONTROLS.containsKey(e.m_20148_());
    }
    /**
     * Capture range is 16 blocks, or 24 with reach, compared squared and requiring line of sight.
     */
    public static boolean recruit(ServerPlayer owner, LivingEntity e) { if (!ready(owner) || !eligible(owner, e)) return false; double r = trained(owner, "reach") ? 24 : 16; if (owner.m_20280_(e) > r*r || !owner.m_142582_(e)) return false;
        if (used(owner) + weight(e) > capacity(owner)) { notice(owner, "The hive is full (" + used(owner) + "/" + capacity(owner) + "). Bosses need three slots."); return false; }
        // Lease length in ticks: bosses 600; players 2400 (3600 with dominion), capped at 20 ×
        // STARRO_SECONDS, so 60 seconds gives min(2400, 1200) = 1200; other mobs 6000 or 12000.
        // The phase offset (hash mod 80) staggers each host's struggle window.
        var l = new StarroHistory.Lease(); l.owner = owner.m_20148_(); l.dimension = owner.m_9236_().m_46472_().m_135782_().toString(); l.until = now(owner) + (weight(e) > 1 ? 600 : e instanceof ServerPlayer ? (trained(owner, "dominion") ? 3600 : 2400) : (trained(owner, "dominion") ? 12000 : 6000)); if (e instanceof ServerPlayer) l.until = Math.min(l.until, now(owner) + 20L * ServerConfig.i(ServerConfig.STARRO_SECONDS)); l.phase = Math.floorMod(e.m_20148_().hashCode(), 80); attach(owner, e, l); return true; }
    /**
     * The Link constructor reads the mob's flag and current target before they are overwritten
     * here, so release can restore them. The flag is also written into persistent data for join.
     * Player hosts get their lease stored in the history, followed by the m_77762_ call that
     * follows every lease change in this class.
     */
    static void attach(ServerPlayer owner, LivingEntity e, StarroHistory.Lease l) { e.m_5810_(); e.m_8127_(); if (e instanceof Creeper c) c.m_32283_(-1); if (e instanceof ServerPlayer sp && sp.m_5803_()) sp.m_6145_(true, true); var link = new Link(owner, e, l); links.put(e.m_20148_(), link); if (e instanceof Mob m) { m.getPersistentData().m_128379_(AI, m.m_21525_()); m.m_21557_(true); m.m_21573_().m_26573_(); m.m_6710_(null); } if (e instanceof ServerPlayer p) { StarroHistory.get(owner.f_8924_).leases.put(p.m_20148_(), l); StarroHistory.get(owner.f_8924_).m_77762_(); p.m_6915_(); p.m_5661_(Component.m_237113_("Starro has you. Hold Sneak; tap Jump when the eye opens. Keep looking for a way out."), false); } sync(link); burst(e, false); notice(owner, e.m_7755_().getString() + " joined the hive. " + used(owner) + "/" + capacity(owner) + " slots."); }
    /**
     * Remaining ticks are clamped at zero, so an expired lease is sent as 0, not a negative value.
     */
    static StarroNetwork.State state(Link l) { return new StarroNetwork.State(l.host.m_20148_(), l.owner.m_20148_(), (int) Math.max(0, l.lease.until - now(l.owner)), l.lease.resistance, phase(l), l.focus, l.order.name().toLowerCase(Locale.ROOT), l.host.m_20182_(), l.host.m_20184_()); }
    static void sync(Link l) { StarroNetwork.sync(l.host, state(l)); }
    /**
     * E.g. game time 1000 and lease phase 30 give 1030 mod 80 = 70, outside the 0–11 window that
     * struggle rewards.
     */
    static int phase(Link l) { return Math.floorMod(now(l.owner) + l.lease.phase, 80); }
    /**
     * Capture and release share one effect; the free flag switches to the bluer colour, a
     * different sound and a higher pitch.
     */
    static void burst(LivingEntity e, boolean free) { if (e.m_9236_() instanceof ServerLevel l) { l.m_8767_(new DustParticleOptions(new Vector3f(free ? .3f : .55f, free ? .9f : .2f, 1f), .8f), e.m_20185_(), e.m_20188_(), e.m_20189_(), 15, .25, .2, .25, .025); l.m_5594_(null, e.m_20183_(), free ? SoundEvents.f_144242_ : SoundEvents.f_215740_, SoundSource.PLAYERS, .65f, free ? 1.4f : .7f); } }
    /**
     * The link is removed first, so repeated calls for the same entity are no-ops. The previous
     * target is restored only if still alive, and horizontal motion is zeroed. wakeUp grants 600
     * ticks of immunity, the 30 seconds the message states, and a "free" state is sent so clients
     * drop the effect.
     */
    public static void release(LivingEntity e, boolean wakeUp) { var l = links.remove(e.m_20148_()); if (l == null) return; if (e instanceof Mob m) { m.m_21557_(l.ai); m.getPersistentData().m_128473_(AI); m.m_21573_().m_26573_(); m.m_6710_(l.previous != null && l.previous.m_6084_() ? l.previous : null); } e.m_20256_(new Vec3(0, e.m_20184_().f_82480_, 0)); if (wakeUp) e.getPersistentData().m_128356_(IMMUNE, now(l.owner) + 600); if (e instanceof ServerPlayer p) { StarroHistory.get(p.f_8924_).leases.remove(p.m_20148_()); StarroHistory.get(p.f_8924_).m_77762_(); p.f_8906_.m_9953_(); p.m_5661_(Component.m_237113_(wakeUp ? "Your mind is your own. Starro cannot reclaim you for 30 seconds." : "The hive lets go."), false); } StarroNetwork.sync(e, new StarroNetwork.State(e.m_20148_(), l.owner.m_20148_(), 0, 0, 0, 0, "free", e.m_20182_(), e.m_20184_())); burst(e, true); }
    /**
     * Iterates a copy because release removes from links. Leases of offline captives are dropped
     * too, so they do not reattach on login.
     */
    public static void releaseAll(ServerPlayer p) { for (var l : new ArrayList<>(links.values())) if (l.owner == p) release(l.host, false); var h = StarroHistory.get(p.f_8924_); h.leases.values().removeIf(l -> l.owner.equals(p.m_20148_())); h.m_77762_(); }

    // a captured player gains resistance by tapping jump while focused during the first 12 ticks of each 80-tick cycle
    public static void struggle(ServerPlayer p, boolean focus, boolean jump) { var l = links.get(p.m_20148_()); if (l == null || l.host != p || l.lastInput == now(p)) return; l.lastInput = now(p); l.inputAt = now(p); l.focused = focus; boolean fresh = jump && !l.jump; l.jump = jump; if (!fresh) return; int beat = phase(l); int cycle = (int) ((now(p) + l.lease.phase) / 80L); if (focus && l.focus >= 12 && beat < 12 && cycle != l.cycle) { l.cycle = cycle; l.lease.resistance = Math.min(100, l.lease.resistance + 18); p.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, .4f, 1f + l.lease.resistance / 150f); } else { l.lease.resistance = Math.max(0, l.lease.resistance - 8); l.focus = 0; } StarroHistory.get(p.f_8924_).m_77762_(); if (l.lease.resistance >= 100) release(p, true); else sync(l); }
    /**
     * The ray is cut at the first block collision, so entities behind walls are skipped. Each
     * candidate box, grown by 0.2, is clipped against the ray, and the closest hit wins; null when
     * nothing is hit.
     */
    static LivingEntity aim(ServerPlayer p, double d) { var start = p.m_146892_(); var end = start.m_82549_(p.m_20154_().m_82490_(d)); var hit = p.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); if (hit.m_6662_() != HitResult.Type.MISS) end = hit.m_82450_(); LivingEntity best = null; double bestD = start.m_82557_(end); for (var e : p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82369_(end.m_82546_(start)).m_82400_(1), c -> c != p && c.m_6084_())) { var hitBox = e.m_20191_().m_82400_(.2).m_82371_(start, end); if (hitBox.isPresent() && start.m_82557_(hitBox.get()) < bestD) { best = e; bestD = start.m_82557_(hitBox.get()); } } return best; }
    /**
     * Hive-mates of the same owner, allies of owner or host, and pets owned by the owner are never
     * enemies. A player qualifies only if the owner, and a player host too, pass m_7099_; other
     * non-mob entities never qualify.
     */
    static boolean enemy(Link l, LivingEntity e) { if (e == l.host || e == l.owner || !e.m_6084_() || e.m_5833_() || e instanceof ArmorStand) return false; var ally = links.get(e.m_20148_()); if (ally != null && ally.owner == l.owner) return false; if (l.owner.m_7307_(e) || l.host.m_7307_(e)) return false; if (e instanceof OwnableEntity o && l.owner.m_20148_().equals(o.m_21805_())) return false; if (e instanceof ServerPlayer p) return !p.m_7500_() && p.f_8924_.m_129799_() && l.owner.m_7099_(p) && (!(l.host instanceof ServerPlayer hp) || hp.m_7099_(p)); return e instanceof Mob; }
    /**
     * The MARK UUID is resolved every tick, so a gone or no-longer-hostile mark yields null and
     * the host stands still. PLAYERS and HOSTILES take the nearest visible match within 20 blocks.
     */
    static LivingEntity target(Link l) { LivingEntity h = l.host; if (l.order == Order.MARK) return ((ServerLevel) h.m_9236_()).m_8791_(l.mark) instanceof LivingEntity e && enemy(l, e) ? e : null; if (l.order != Order.PLAYERS && l.order != Order.HOSTILES) return null; return h.m_9236_().m_6443_(LivingEntity.class, h.m_20191_().m_82400_(20.0), e -> enemy(l, e) && (l.order == Order.PLAYERS ? e instanceof ServerPlayer : e instanceof Enemy) && h.m_142582_(e)).stream().min(Comparator.comparingDouble(h::m_20280_)).orElse(null); }
    /**
     * MARK only reaches hosts for which the mark counts as an enemy. Clearing path and pathAt
     * forces waypoint to replan on the next tick. Returns the number of hosts changed.
     */
    public static int order(ServerPlayer p, Order o, Vec3 place, LivingEntity mark) { if (!ready(p)) return 0; int n = 0; for (var l : links.values()) if (l.owner == p && (o != Order.MARK || mark != null && enemy(l, mark))) { l.order = o; l.goal = place; l.mark = mark == null ? null : mark.m_20148_(); l.path = null; l.pathAt = 0; sync(l); n++; } notice(p, n == 0 ? "No hosts can follow that order." : "Hive: " + o.name().toLowerCase(Locale.ROOT) + " (" + n + " hosts)."); return n; }
    /**
     * Also treats any entity with m_20068_ true as flying, so it moves straight instead of
     * pathing.
     */
    static boolean flight(LivingEntity e) { return e instanceof FlyingMob || e instanceof WitherBoss || e instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon || e.m_20068_(); }
    /**
     * Flyers and swimmers head straight for the goal. Walkers replan from the host's position when
     * the 20-tick refresh is due, there is no path, or the goal shifted more than 2 blocks
     * (squared 4). Nodes within 0.5 blocks horizontally (squared 0.25) are skipped; no path
     * returns the host's own position, so it waits.
     */
    static Vec3 waypoint(Link l, Vec3 goal) { var host = l.host; if (flight(host) || host.m_20069_()) return goal; var nav = l.planner.m_21573_(); if (now(l.owner) >= l.pathAt || l.path == null || l.goal == null || l.goal.m_82557_(goal) > 4) { l.planner.m_146884_(host.m_20182_()); l.path = nav.m_7864_(BlockPos.m_274446_(goal), 1); l.goal = goal; l.pathAt = now(l.owner) + 20; } var path = l.path; if (path == null || path.m_77392_()) return host.m_20182_(); while (!path.m_77392_() && path.m_77380_(l.planner).m_82546_(host.m_20182_()).m_82542_(1, 0, 1).m_82556_() < .25) path.m_77374_(); return path.m_77392_() ? host.m_20182_() : path.m_77380_(l.planner); }
    /**
     * Walk speed is the speed attribute × 0.85, clamped to 0.12–0.3; e.g. 0.23 gives 0.1955.
     * Flyers use 0.25, or 0.45 for the dragon. Offsets under about 0.35 blocks give no walk.
     * Grounded walkers jump 0.42 when the waypoint is over 0.6 higher; airborne ones fall as (y −
     * 0.08) × 0.98. Recoil decays by 0.65 each tick. Horizontal motion is cancelled for unloaded
     * or out-of-border targets, and before a two-block drop or the f_49991_ block. Only the real
     * vertical displacement is kept as motion, so the fall carries over. The dragon's 64-entry
     * history ring and parts are updated by hand.
     */
    static void step(Link l, Vec3 goal) { var e = l.host; Vec3 to = goal == null ? Vec3.f_82478_ : waypoint(l, goal).m_82546_(e.m_20182_()); double speed = flight(e) ? (e instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon ? .45 : .25) : Math.min(.3, Math.max(.12, e.m_21133_(Attributes.f_22279_) * .85)); Vec3 horizontal = new Vec3(to.f_82479_, 0, to.f_82481_); Vec3 walk = horizontal.m_82556_() > .12 ? horizontal.m_82541_().m_82490_(Math.min(speed, horizontal.m_82553_())) : Vec3.f_82478_; double y = e.m_20184_().f_82480_; y = flight(e) ? (goal == null ? 0 : Math.max(-speed, Math.min(speed, to.f_82480_))) : e.m_20069_() ? (goal == null ? -.015 : Math.max(-.1, Math.min(.15, to.f_82480_ * .12))) : e.m_20096_() && to.f_82480_ > .6 && walk.m_82556_() > 0 ? .42 : !e.m_20096_() ? (y - .08) * .98 : 0; Vec3 move = new Vec3(walk.f_82479_, y, walk.f_82481_).m_82549_(l.recoil); l.recoil = l.recoil.m_82490_(.65); if (l.recoil.m_82556_() < 1.0e-4) l.recoil = Vec3.f_82478_; Vec3 ahead = e.m_20182_().m_82549_(move); var lvl = (ServerLevel) e.m_9236_(); if (!lvl.m_46805_(BlockPos.m_274446_(ahead)) || !lvl.m_6857_().m_61937_(BlockPos.m_274446_(ahead))) move = new Vec3(0, y, 0); if (!flight(e) && !e.m_20069_() && e.m_20096_() && walk.m_82556_() > 0) { BlockPos next = BlockPos.m_274446_(ahead.m_82520_(0, -.6, 0)); if (lvl.m_8055_(next).m_60795_() && lvl.m_8055_(next.m_7495_()).m_60795_() || lvl.m_8055_(next).m_60734_() == Blocks.f_49991_) move = new Vec3(0, y, 0); } Vec3 before = e.m_20182_(); e.m_6478_(MoverType.SELF, move); Vec3 actual = e.m_20182_().m_82546_(before); e.m_20256_(new Vec3(0, actual.f_82480_, 0)); e.f_19812_ = true; if (!(e instanceof ServerPlayer) && walk.m_82556_() > 0.001) { float yaw = (float) Math.toDegrees(Math.atan2(-walk.f_82479_, walk.f_82481_)); e.m_146922_(yaw); e.m_5616_(yaw); e.f_20883_ = yaw; } if (e instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon d) { if (d.f_31093_ < 0) { d.f_31093_ = 0; for (double[] pair : d.f_31092_) { pair[0] = d.m_146908_(); pair[1] = d.m_20186_(); } } d.f_31093_ = (d.f_31093_ + 1) % 64; d.f_31092_[d.f_31093_][0] = d.m_146908_(); d.f_31092_[d.f_31093_][1] = d.m_20186_(); for (var part : d.m_31156_()) part.m_146884_(part.m_20182_().m_82549_(actual)); } if (e instanceof ServerPlayer p) { e.m_20256_(actual); p.f_8906_.m_9953_(); if (p.f_8906_ instanceof ConnectionFloatingAccessor f) { f.skipzSetFloating(false); f.skipzSetFloatingTicks(0); } } }
    /**
     * Release conditions are rechecked every tick before anything else. Mob flags and target are
     * re-asserted because other code may change them between ticks. Player focus climbs to 20
     * while input came within 5 ticks, and struggle needs 12. Strikes land at most once per 20
     * ticks within max(2.2, half widths + 0.75). In FOLLOW, the host's index among the owner's
     * links sets the angle index × 0.77π; index 1 stands at about (1.65, 0, −1.88) from the owner.
     * Players sync every 2 ticks, others every 10.
     */
    public static void tick(Link l) { LivingEntity e = l.host; ServerPlayer owner = l.owner; if (!ready(owner) || !e.m_6084_() || e.m_213877_() || e.m_9236_() != owner.m_9236_() || e.m_20280_(owner) > tether(owner) * tether(owner) || l.lease.until <= now(owner) || e instanceof ServerPlayer p && (!ServerConfig.on(ServerConfig.STARRO_PLAYERS) || p.m_7500_() || p.m_5833_() || SuperpowerUtil.hasSuperpower(p, POWER) || !p.f_8924_.m_129799_())) { release(e, false); return; } if (e instanceof Creeper c) c.m_32283_(-1); if (e instanceof Mob m) { m.m_21557_(true); m.m_6710_(null); } if (e instanceof ServerPlayer) { if (l.focused && now(owner) - l.inputAt <= 5) l.focus = Math.min(20, l.focus + 1); else l.focus = 0; } LivingEntity victim = target(l); Vec3 goal = null; if (victim != null) { goal = victim.m_20182_(); double range = Math.max(2.2, e.m_20205_() / 2 + victim.m_20205_() / 2 + .75); if (e.m_20280_(victim) < range*range && e.m_142582_(victim)) { goal = null; if (now(owner) - l.lastStrike >= 20) { l.lastStrike = now(owner); e.m_6674_(InteractionHand.MAIN_HAND); if (e instanceof ServerPlayer sp) sp.m_5706_(victim); else if (e instanceof Mob m) { if (m.m_21051_(Attributes.f_22281_) != null) m.m_7327_(victim); else victim.m_6469_(e.m_269291_().m_269333_(m), 2); } if (e instanceof ServerPlayer sp) sp.m_36334_(); } } } else if (l.order == Order.FOLLOW) { int mine = 0; for (var other : links.values()) { if (other == l) break; if (other.owner == owner) mine++; } double angle = mine * Math.PI * .77; goal = owner.m_20182_().m_82520_(Math.sin(angle)*2.5, 0, Math.cos(angle)*2.5); if (e.m_20238_(goal) < 2) goal = null; } else if (l.order == Order.MOVE) goal = l.goal; step(l, goal); if (now(owner) % 2 == 0 && e instanceof ServerPlayer || now(owner) % 10 == 0) sync(l); }
    /**
     * Fills the hive bar to 100 once per player; the flag is set only when the bar exists, so a
     * later call retries.
     */
    static void setup(ServerPlayer p) { var h = holder(p); if (h == null || data(p).m_128471_("initialized")) return; var hive = h.getEnergyBars().get("hive"); if (hive != null) { hive.set(100); data(p).m_128379_("initialized", true); } }
    /**
     * Returns 0 so cast can return a failure message directly.
     */
    static int notice(ServerPlayer p, String s) { p.m_5661_(Component.m_237113_(s), true); return 0; }
    /**
     * Each ability has its own "<id>_at" cooldown. Seed needs 25 energy and a free slot, and
     * spends the energy only if the spore fires. Move needs the top face of a block within 32.
     * Release frees the aimed host if it is the caller's, otherwise the whole hive. Success costs
     * 40 ticks for seed and 10 otherwise, through MutationService. The command result is 1 or 0.
     */
    public static int cast(ServerPlayer p, String id) { setup(p); if (!ready(p) || !trained(p, id)) return 0; CompoundTag d = data(p); if (d.m_128454_(id + "_at") > now(p)) return 0; int n = 0; switch (id) { case "seed" -> { var hive = holder(p).getEnergyBars().get("hive"); if (hive == null || hive.get() < 25) return notice(p, "Not enough Hive energy."); if (used(p) >= capacity(p)) return notice(p, "Your hive is full."); if (StarroSpore.fire(p, trained(p, "reach") ? 24.0 : 16.0)) { hive.add(-25); n = 1; } } case "follow" -> n = order(p, Order.FOLLOW, null, null); case "hold" -> n = order(p, Order.HOLD, null, null); case "move" -> { var hit = p.m_9236_().m_45547_(new ClipContext(p.m_146892_(), p.m_146892_().m_82549_(p.m_20154_().m_82490_(32.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP) return notice(p, "Look at a floor within 32 blocks."); n = order(p, Order.MOVE, hit.m_82450_().m_82520_(0, .05, 0), null); } case "mark" -> { var e = aim(p, 32); if (e == null) return notice(p, "Look at a living enemy within 32 blocks."); n = order(p, Order.MARK, null, e); } case "players" -> n = order(p, Order.PLAYERS, null, null); case "hostiles" -> n = order(p, Order.HOSTILES, null, null); case "release" -> { var e = aim(p, 32); var l = e == null ? null : links.get(e.m_20148_()); if (l != null && l.owner == p) release(e, false); else releaseAll(p); n = 1; } } if (n > 0) d.m_128356_(id + "_at", now(p) + MutationService.cooldown(p, id.equals("seed") ? 40L : 10L)); return n > 0 ? 1 : 0; }

    /**
     * Iterates a copy and skips links already removed earlier in the same pass.
     */
    @SubscribeEvent public static void serverTick(TickEvent.ServerTickEvent e) { if (e.phase != TickEvent.Phase.END) return; for (var l : new ArrayList<>(links.values())) if (links.containsKey(l.host.m_20148_())) tick(l); }
    /**
     * Every 20 ticks the hive bar changes by 2 − used slots; with 5 slots used it drops 3 per
     * second, emptying from 100 in about 34 seconds. The hive is released when the bar is empty,
     * before or after the change. Expired leases are purged on the same beat.
     */
    @SubscribeEvent public static void player(TickEvent.PlayerTickEvent e) { if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return; setup(p); if (p.f_19797_ % 20 != 0) return; var h = holder(p); if (h != null) { var hive = h.getEnergyBars().get("hive"); if (hive != null) { if (hive.get() <= 0) releaseAll(p); hive.add(2 - used(p)); if (hive.get() <= 0) releaseAll(p); } } var history = StarroHistory.get(p.f_8924_); if (history.leases.values().removeIf(l -> l.until <= now(p))) history.m_77762_(); }
    /**
     * Runs at lowest priority, so it reads the final ratio and strength. step then replays them as
     * decaying recoil.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void knockback(LivingKnockBackEvent e) { var l = links.get(e.getEntity().m_20148_()); if (l == null) return; Vec3 p = new Vec3(-e.getRatioX(), 0, -e.getRatioZ()); if (p.m_82556_() > 0) l.recoil = l.recoil.m_82549_(p.m_82541_().m_82490_(e.getStrength())); }
    /**
     * Damage to a player host adds (int)amount × 2 resistance, kept between 1 and 8; 2.5 damage
     * gives 4.
     */
    @SubscribeEvent public static void hurt(LivingHurtEvent e) { var l = links.get(e.getEntity().m_20148_()); if (l == null || !(l.host instanceof ServerPlayer p)) return; l.lease.resistance = Math.min(100, l.lease.resistance + Math.min(8, Math.max(1, (int) e.getAmount() * 2))); StarroHistory.get(p.f_8924_).m_77762_(); if (l.lease.resistance >= 100) release(p, true); else sync(l); }
    /**
     * A dying player loses both its own capture and its whole hive.
     */
    @SubscribeEvent public static void death(LivingDeathEvent e) { release(e.getEntity(), false); if (e.getEntity() instanceof ServerPlayer p) releaseAll(p); }
    /**
     * The hive is released first; a host player's own link is removed without release, so its
     * lease survives for login.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (!(e.getEntity() instanceof ServerPlayer p)) return; releaseAll(p); if (links.remove(p.m_20148_()) != null) StarroHistory.get(p.f_8924_).m_77762_(); }
    /**
     * The stored lease object is reused, so its expiry and resistance carry over. It is discarded
     * unless the owner is online and ready, in the same dimension string, and within tether.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (!(e.getEntity() instanceof ServerPlayer p)) return; var history = StarroHistory.get(p.f_8924_); var l = history.leases.get(p.m_20148_()); if (l == null) return; if (p.m_284548_().m_46003_(l.owner) instanceof ServerPlayer owner && ready(owner) && p.m_6084_() && !p.m_7500_() && !p.m_5833_() && p.f_8924_.m_129799_() && l.until > now(p) && l.dimension.equals(p.m_9236_().m_46472_().m_135782_().toString()) && p.m_20280_(owner) <= tether(owner) * tether(owner)) attach(owner, p, l); else { history.leases.remove(p.m_20148_()); history.m_77762_(); } }
    /**
     * The player is released both as a host and as an owner.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) { release(p, false); releaseAll(p); } }
    /**
     * A mob that still carries the AI key but has no link gets its saved flag back.
     */
    @SubscribeEvent public static void join(EntityJoinLevelEvent e) { if (!e.getLevel().f_46443_ && e.getEntity() instanceof Mob m && m.getPersistentData().m_128441_(AI) && !controlled(m)) { m.m_21557_(m.getPersistentData().m_128471_(AI)); m.getPersistentData().m_128473_(AI); } }
    /**
     * Mobs are released on unload; players are handled by the logout and dimension handlers.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent e) { if (!e.getLevel().f_46443_ && e.getEntity() instanceof Mob m) release(m, false); }
    /**
     * New watchers receive the current state at once instead of waiting for the next periodic
     * sync.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking e) { Link l = links.get(e.getTarget().m_20148_()); if (e.getEntity() instanceof ServerPlayer p && l != null) StarroNetwork.to(p, state(l)); }
    /**
     * Leases are cleared, so no captive reattaches after the next start.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { for (var l : new ArrayList<>(links.values())) release(l.host, false); StarroHistory.get(e.getServer()).leases.clear(); StarroHistory.get(e.getServer()).m_77762_(); links.clear(); }

    /**
     * Registers /starro help, /starro cast <ability>, a /starro release shortcut, and /starro free
     * <targets> gated by s.m_6761_(2). Free releases each living target with immunity, drops a
     * player's lease, and returns the count.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent e) { var root = Commands.m_82127_("starro").executes(c -> { c.getSource().m_288197_(() -> Component.m_237113_("Starro: bind Seed, Follow, Hold, Move, Mark, Hunt Players, Hunt Hostiles and Release in Palladium. /starro cast <ability>. Captured? Hold Sneak and tap Jump when the eye opens; six clean pulses break control. Operators: /starro free <targets>."), false); return 1; }); var cast = Commands.m_82127_("cast"); for (String id : java.util.List.of("seed", "follow", "hold", "move", "mark", "players", "hostiles", "release")) cast.then(Commands.m_82127_(id).executes(c -> StarroService.cast(c.getSource().m_81375_(), id))); root.then(cast).then(Commands.m_82127_("release").executes(c -> StarroService.cast(c.getSource().m_81375_(), "release"))).then(Commands.m_82127_("free").requires(s -> s.m_6761_(2)).then(Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(c -> { int n = 0; for (var entity : EntityArgument.m_91461_(c, "targets")) if (entity instanceof LivingEntity living) { release(living, true); if (living instanceof ServerPlayer p) { StarroHistory.get(p.f_8924_).leases.remove(p.m_20148_()); StarroHistory.get(p.f_8924_).m_77762_(); } n++; } return n; }))); e.getDispatcher().register(root); }
}
