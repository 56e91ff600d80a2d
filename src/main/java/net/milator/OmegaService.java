/*
 * Runs a path-seeking beam power for players who hold the omega_beams power. Commands call cast,
 * which marks a target, starts a Judgment charge, or fires a beam through fire. Active beams,
 * charges and marks live in three static maps keyed by the owner's UUID. The server tick advances
 * every beam with step, while the player tick regenerates energy, resolves charges and expires
 * marks. A beam follows waypoints from OmegaPaths, re-plans when blocked or when the target moves,
 * and ends only through finish, which sends a final frame via OmegaNetwork. Cooldown times and a
 * setup flag are kept in the player's persistent data under TAG.
 */
package net.milator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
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
public final class OmegaService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "omega_beams");
    static final String TAG = "sbs_omega";
    /**
     * At most one beam per owner UUID; fire and available refuse a new beam while one is present,
     * and finish is the only place a beam leaves this map during play.
     */
    static final Map<UUID, Beam> BEAMS = new HashMap<>();
    /**
     * A pending Judgment charge per owner; while present it blocks available, so it must be
     * removed before its mode 2 shot is fired.
     */
    static final Map<UUID, Charge> CHARGES = new HashMap<>();
    /**
     * The marked target per owner, kept until its until time passes on the now() clock or stop
     * clears it.
     */
    static final Map<UUID, Mark> MARKS = new HashMap<>();

    /**
     * Mutable state of one beam in flight: head is the current tip, route holds the waypoints
     * still to reach, trace is the polyline already travelled, goal is the target centre at the
     * last planning, age counts steps and distance sums the movement.
     */
    static final class Beam {
        final ServerPlayer owner;
        final LivingEntity target;
        Vec3 head;
        final ArrayDeque<Vec3> route = new ArrayDeque<>();
        final List<Vec3> trace = new ArrayList<>();
        final int mode;
        Vec3 goal;
        int age;
        double distance;

        /**
         * The path must hold at least two points; its first point becomes the head and the start
         * of the trace, and the rest are queued as the route. fire only builds a beam after
         * checking this size.
         */
        Beam(ServerPlayer owner, LivingEntity target, int mode, List<Vec3> path) {
            this.owner = owner;
            this.target = target;
            this.mode = mode;
            head = path.get(0);
            goal = center(target);
            trace.add(head);
            route.addAll(path.subList(1, path.size()));
        }
    }

    record Charge(ServerPlayer owner, LivingEntity target, long until) {}
    record Mark(UUID target, long until) {}

    /**
     * Values written through the returned tag sit inside the player's persistent data, so fire_at,
     * route_at and the initialized flag stay with the player, and clone carries them to the
     * respawned entity.
     */
    static CompoundTag data(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128441_(TAG)) tag.m_128365_(TAG, new CompoundTag());
        return tag.m_128469_(TAG);
    }

    static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }

    /**
     * Returns null when Dampening blocks this power or the player has no holder for it; every
     * caller treats null as the power being unavailable.
     */
    static IPowerHolder holder(ServerPlayer player) {
        return Dampening.blocked(player, POWER) ? null : PowerManager.getPowerHandler(player)
                .map(handler -> handler.getPowerHolders().get(POWER)).orElse(null);
    }

    /**
     * Ability ids double as mode names in cast, so the skill named by the command must be unlocked
     * before it can be used.
     */
    static boolean trained(ServerPlayer player, String id) {
        IPowerHolder holder = holder(player);
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get(id);
        return ability != null && ability.isUnlocked();
    }

    /**
     * Every listed condition from the other services must be clear; the player tick calls stop as
     * soon as any of them fails.
     */
    static boolean ready(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && holder(player) != null
                && !DeadmanGhost.active(player) && !DeadmanService.possessing(player)
                && !DeadmanService.controlled(player) && !StarroService.controlled(player)
                && !NegativeManService.projecting(player) && !CompressService.captured(player)
                && !ManchesterService.locked(player) && !CyborgService.autopilot(player)
                && !StatueService.active(player);
    }

    /**
     * Aim point is 0.6 of the entity's height above its position, so a target of height 1.8 is
     * aimed 1.08 above its base.
     */
    static Vec3 center(LivingEntity target) { return target.m_20182_().m_82520_(0, target.m_20206_() * .6, 0); }
    /**
     * Range is 64 with the reach ability and 48 without; callers compare it squared against
     * squared distances, for example 48 * 48 = 2304.
     */
    static int range(ServerPlayer player) { return trained(player, "reach") ? 64 : 48; }

    /**
     * Only players and Mob instances can pass; other living entities, armor stands, negative
     * bodies, entities controlled through DeadmanService and pets owned by the source are always
     * rejected.
     */
    static boolean eligible(ServerPlayer source, LivingEntity target) {
        if (target == null || target == source || !target.m_6084_() || target.m_213877_()
                || target.m_9236_() != source.m_9236_() || target.m_5833_() || source.m_7307_(target)
                || target.m_7307_(source) || target instanceof ArmorStand || target instanceof NegativeBodyEntity
                || DeadmanService.controlled(target)) return false;
        if (target instanceof OwnableEntity pet && source.m_20148_().equals(pet.m_21805_())) return false;
        // A player target also needs the three server and relation checks shown and must be
        // neither a DeadmanGhost nor captured by CompressService.
        if (target instanceof ServerPlayer other)
            return !other.m_7500_() && source.f_8924_.m_129799_() && source.m_7099_(other)
                    && !DeadmanGhost.active(other) && !CompressService.captured(other);
        return target instanceof Mob;
    }

    /**
     * Sweeps eligible entities in a box from the eye to the end of the range, grown by 0.65, and
     * keeps the one whose box, grown by 0.4, gives the nearest hit along the look line and that
     * passes m_142582_. The search starts at range squared, so anything farther is ignored; it
     * returns null when nothing qualifies.
     */
    static LivingEntity aim(ServerPlayer player) {
        Vec3 eye = player.m_146892_(), end = eye.m_82549_(player.m_20154_().m_82490_(range(player)));
        LivingEntity chosen = null; double best = range(player) * range(player);
        for (LivingEntity candidate : player.m_284548_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(.65), entity -> eligible(player, entity))) {
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(.4).m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < best && player.m_142582_(candidate)) {
                chosen = candidate; best = eye.m_82557_(hit.get());
            }
        }
        return chosen;
    }

    /**
     * A live mark takes priority over aiming only while its entity is found by UUID, still
     * eligible and within range; otherwise the look line decides.
     */
    static LivingEntity target(ServerPlayer player) {
        Mark mark = MARKS.get(player.m_20148_());
        if (mark != null && mark.until > now(player) && player.m_284548_().m_8791_(mark.target)
                instanceof LivingEntity marked && eligible(player, marked)
                && player.m_20280_(marked) <= range(player) * range(player)) return marked;
        return aim(player);
    }

    /**
     * Sets the omega bar to 100 once per player and then stores the initialized flag. If the bar
     * is missing or has no maximum, nothing is stored, so the next call tries again.
     */
    static void setup(ServerPlayer player) {
        IPowerHolder power = holder(player);
        if (power == null || data(player).m_128471_("initialized")) return;
        EnergyBar bar = power.getEnergyBars().get("omega");
        if (bar != null && bar.getMax() > 0) { bar.set(100); data(player).m_128379_("initialized", true); }
    }

    static void tell(ServerPlayer player, String text) { player.m_5661_(Component.m_237113_(text), true); }

    /**
     * Requires no active beam or charge and both the fire_at and route_at times reached; Judgment
     * checks this with cost 60 before charging, and fire checks it again when the charge ends.
     */
    static boolean available(ServerPlayer player, int cost) {
        setup(player); IPowerHolder power = holder(player);
        return ready(player) && !BEAMS.containsKey(player.m_20148_()) && !CHARGES.containsKey(player.m_20148_())
                && data(player).m_128454_("fire_at") <= now(player) && data(player).m_128454_("route_at") <= now(player)
                && power != null && power.getEnergyBars().get("omega").get() >= cost;
    }

    /**
     * Copies the trace and appends the head unless the head already sits on the last point
     * (squared gap of at most 1e-8), so the frame always ends at the beam tip.
     */
    static OmegaNetwork.Frame frame(Beam beam, boolean ended, boolean hit) {
        ArrayList<Vec3> points = new ArrayList<>(beam.trace);
        if (points.get(points.size() - 1).m_82557_(beam.head) > 1e-8) points.add(beam.head);
        return new OmegaNetwork.Frame(beam.owner.m_20148_(), beam.mode, ended, hit, points);
    }

    static int fire(ServerPlayer player, LivingEntity target, int mode) {
        // Energy cost is 60 for Judgment (mode 2), 35 for Torment (mode 1) and 25 for Beams (mode
        // 0).
        int cost = mode == 2 ? 60 : mode == 1 ? 35 : 25;
        if (!available(player, cost) || !eligible(player, target) || player.m_20280_(target) > range(player) * range(player)) return 0;
        // A short route_at delay of 4 limits how often path searches run; it grows to 10 after a
        // failed search so repeated attempts are throttled harder.
        data(player).m_128356_("route_at", now(player) + 4);
        List<Vec3> path = OmegaPaths.launch(player.m_284548_(), player, player.m_146892_(), center(target), player.m_20154_());
        if (path.size() < 2) { data(player).m_128356_("route_at", now(player) + 10); tell(player, "The Omega Effect cannot find an open path."); return 0; }
        // Energy is taken only after a usable path exists, so a failed search costs nothing.
        holder(player).getEnergyBars().get("omega").add(-cost);
        // Base cooldown before MutationService adjusts it: Judgment 440, Torment 240 and Beams
        // 120, or 360, 200 and 100 with focus.
        int base = mode == 2 ? (trained(player, "focus") ? 360 : 440) : mode == 1 ? (trained(player, "focus") ? 200 : 240) : (trained(player, "focus") ? 100 : 120);
        data(player).m_128356_("fire_at", now(player) + MutationService.cooldown(player, base));
        Beam beam = new Beam(player, target, mode, path); BEAMS.put(player.m_20148_(), beam);
        OmegaNetwork.sync(player, frame(beam, false, false));
        // With a mark present the sight lasts the mark's remaining time but at least 1, so an
        // entry that expired but was not yet removed still sends 1; without a mark it lasts 8.
        OmegaNetwork.sight(player, new OmegaNetwork.Sight(player.m_20148_(), target.m_19879_(),
                                                          MARKS.containsKey(player.m_20148_()) ? (int)Math.max(1, MARKS.get(player.m_20148_()).until - now(player)) : 8, false));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, .65f, mode == 2 ? .55f : .9f);
        return 1;
    }

    public static int cast(ServerPlayer player, String mode) {
        // Dismiss is handled before the ready and trained checks, so it always works, even while
        // the power is blocked.
        if (mode.equals("dismiss")) { stop(player); return 1; }
        setup(player);
        if (!ready(player) || !trained(player, mode)) return 0;
        if (mode.equals("mark")) {
            LivingEntity target = aim(player);
            if (target == null) { tell(player, "Look at a visible target to mark it."); return 0; }
            // Mark lasts 300 on the now() clock, matching the 300 sent to the client sight.
            MARKS.put(player.m_20148_(), new Mark(target.m_20148_(), now(player) + 300));
            OmegaNetwork.sight(player, new OmegaNetwork.Sight(player.m_20148_(), target.m_19879_(), 300, false));
            tell(player, "Omega lock: " + target.m_7755_().getString()); return 1;
        }
        if (mode.equals("judgment")) {
            if (!available(player, 60)) return 0;
            LivingEntity target = target(player); if (target == null) return 0;
            // The charge resolves 30 later on the now() clock, which the help text calls 1.5
            // seconds; the player tick then fires mode 2 at the charged target.
            CHARGES.put(player.m_20148_(), new Charge(player, target, now(player) + 30));
            OmegaNetwork.sight(player, new OmegaNetwork.Sight(player.m_20148_(), target.m_19879_(), 34, true));
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12376_, SoundSource.PLAYERS, .45f, .6f);
            return 1;
        }
        if (mode.equals("beams") || mode.equals("torment")) {
            LivingEntity target = target(player);
            return target == null ? 0 : fire(player, target, mode.equals("torment") ? 1 : 0);
        }
        return 0;
    }

    /**
     * Damage depends on mode, on whether the target is a player and on the focus ability; for
     * example a mode 0 beam deals 24 to a mob, or 30 with focus, and 10 or 12 to a player.
     */
    static void strike(Beam beam) {
        ServerPlayer owner = beam.owner; LivingEntity target = beam.target;
        boolean player = target instanceof Player, boosted = trained(owner, "focus");
        float damage = beam.mode == 2 ? (player ? (boosted ? 18 : 16) : (boosted ? 64 : 56)) : beam.mode == 1
                ? (player ? (boosted ? 8 : 6) : (boosted ? 16 : 12)) : (player ? (boosted ? 12 : 10) : (boosted ? 30 : 24));
        boolean hit = target.m_6469_(owner.m_269291_().m_269104_(owner, owner), damage);
        // Torment adds its two 80-long effects only when the damage call returns true, so a
        // blocked hit applies nothing.
        if (hit && beam.mode == 1) { target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1)); target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0)); }
        if (hit) {
            owner.m_284548_().m_8767_(new DustParticleOptions(new Vector3f(1, .12f, .04f), 1),
                                              target.m_20185_(), target.m_20186_() + target.m_20206_() * .6, target.m_20189_(), 18, .25, .35, .25, .05);
            owner.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12377_.m_203334_(), SoundSource.PLAYERS, .7f, beam.mode == 2 ? .65f : 1.3f);
        }
        finish(beam, hit);
    }

    /**
     * Removing by key and value only succeeds for this exact beam, so the end frame is sent once
     * and an older beam cannot remove a newer one under the same owner.
     */
    static void finish(Beam beam, boolean hit) {
        if (BEAMS.remove(beam.owner.m_20148_(), beam)) OmegaNetwork.sync(beam.owner, frame(beam, true, hit));
    }

    /**
     * Advances one beam per server tick: ends it when the owner or target is no longer valid, the
     * target leaves range + 8 (56 squared is 3136 without reach), or it exceeds 120 steps, 120
     * trace points or distance 180.
     */
    static void step(Beam beam) {
        ServerPlayer owner = beam.owner; LivingEntity target = beam.target;
        if (!ready(owner) || !eligible(owner, target) || owner.m_20280_(target) > Math.pow(range(owner) + 8, 2)
                || ++beam.age > 120 || beam.trace.size() > 120 || beam.distance > 180
                || !OmegaPaths.clear(owner.m_284548_(), owner, owner.m_146892_(), beam.trace.get(Math.min(1, beam.trace.size()-1)))) {
            finish(beam, false); return;
        }
        // Every fourth step the whole trace is rechecked segment by segment, so a wall placed
        // across an earlier part of the beam cuts it.
        if (beam.age % 4 == 0) for (int i=1;i<beam.trace.size();i++) if (!OmegaPaths.clear(owner.m_284548_(), owner, beam.trace.get(i-1), beam.trace.get(i))) { finish(beam,false); return; }
        Vec3 chase = center(target);
        // && binds before ||, so an empty route always re-plans, while target movement only
        // triggers it every fourth step and only when the centre moved more than 0.6 from goal
        // (0.36 squared).
        if (beam.age % 4 == 0 && chase.m_82557_(beam.goal) > .36 || beam.route.isEmpty()) {
            List<Vec3> path = OmegaPaths.find(owner.m_284548_(), owner, beam.head, chase); if (path.size()<2) { finish(beam,false); return; }
            append(beam, beam.head); beam.route.clear(); beam.route.addAll(path.subList(1,path.size())); beam.goal=chase;
        }
        // Judgment moves 2.0 per step and the other modes 1.7; the loop may pass several waypoints
        // while budget remains.
        double budget = beam.mode == 2 ? 2.0 : 1.7;
        while (budget > 1.0e-4 && !beam.route.isEmpty()) {
            // The step toward the next waypoint uses budget divided by the remaining distance,
            // capped at 1; with budget 1.7 and a waypoint 5 away the factor is 0.34, and a
            // waypoint already at the head is used as is.
            Vec3 point = beam.route.peek(), next = point.m_82557_(beam.head)>1.0e-8 ? beam.head.m_165921_(point, Math.min(1, budget/beam.head.m_82554_(point))) : point;
            if (!OmegaPaths.clear(owner.m_284548_(), owner, beam.head, next)) {
                List<Vec3> path = OmegaPaths.find(owner.m_284548_(), owner, beam.head, chase); if (path.size()<2) { finish(beam,false); return; }
                // A blocked move re-plans from the head and ends this step without moving, so the
                // new route is first used on the next tick.
                append(beam, beam.head); beam.route.clear(); beam.route.addAll(path.subList(1,path.size())); return;
            }
            // Hits are tested against the target's box grown by 0.18, both at the new point and
            // along the segment from the old head.
            boolean hit = target.m_20191_().m_82400_(.18).m_82390_(next) || target.m_20191_().m_82400_(.18).m_82371_(beam.head,next).isPresent();
            double moved = beam.head.m_82554_(next); beam.distance += moved; budget -= moved; beam.head = next;
            if (hit) { strike(beam); return; }
            // A reached waypoint is popped and added to the trace; stopping short means the budget
            // is spent, so the loop ends.
            if (beam.head.m_82557_(beam.route.peek()) < 1.0e-8) { beam.route.remove(); append(beam,beam.head); } else break;
        }
        // Frames are sent on every second step to limit packets; the end frame always comes from
        // finish.
        if (beam.age % 2 == 0) OmegaNetwork.sync(owner, frame(beam,false,false));
    }

    /**
     * Rebuilds the trace through OmegaPaths.compress after each added point, which keeps the trace
     * near the 120-point limit checked by step.
     */
    static void append(Beam beam, Vec3 point) { ArrayList<Vec3> points=new ArrayList<>(beam.trace); points.add(point); beam.trace.clear(); beam.trace.addAll(OmegaPaths.compress(points)); }

    /**
     * Clears beam, charge and mark and sends a sight with entity id -1 and duration 0, the same
     * message used elsewhere to cancel the client view.
     */
    public static void stop(ServerPlayer player) {
        Beam beam = BEAMS.get(player.m_20148_()); if (beam != null) finish(beam,false);
        CHARGES.remove(player.m_20148_()); MARKS.remove(player.m_20148_());
        OmegaNetwork.sight(player,new OmegaNetwork.Sight(player.m_20148_(),-1,0,false));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        setup(player);
        // When the player stops being ready, state is cleared only if there is something to clear,
        // so the cancel sight is not sent on every tick.
        if (!ready(player)) { if (BEAMS.containsKey(player.m_20148_())||CHARGES.containsKey(player.m_20148_())||MARKS.containsKey(player.m_20148_())) stop(player); return; }
        // Regenerates 5 energy when the player's f_19797_ counter is a multiple of 20, but not
        // while a beam or charge is active.
        if (player.f_19797_ % 20 == 0 && !BEAMS.containsKey(player.m_20148_()) && !CHARGES.containsKey(player.m_20148_())) holder(player).getEnergyBars().get("omega").add(5);
        Charge charge = CHARGES.get(player.m_20148_());
        if (charge != null) {
            // The charge is dropped if the target becomes ineligible or leaves range; nothing is
            // spent because energy is only taken in fire.
            if (!eligible(player,charge.target)||player.m_20280_(charge.target)>range(player)*range(player)) { CHARGES.remove(player.m_20148_()); OmegaNetwork.sight(player,new OmegaNetwork.Sight(player.m_20148_(),-1,0,false)); }
            else if (now(player) >= charge.until) { CHARGES.remove(player.m_20148_()); fire(player,charge.target,2); }
        }
        // Expired marks are removed here; target also ignores them by checking until.
        Mark mark = MARKS.get(player.m_20148_()); if (mark != null && mark.until <= now(player)) MARKS.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void server(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Iterates over a copy because step can remove beams from BEAMS through strike or finish.
        for (Beam beam : new ArrayList<>(BEAMS.values())) step(beam);
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Damage of 4 or more to a charging player cancels Judgment and holds fire_at 40 ahead;
        // smaller hits leave the charge running.
        if (event.getEntity() instanceof ServerPlayer player && event.getAmount()>=4 && CHARGES.remove(player.m_20148_())!=null) {
            OmegaNetwork.sight(player,new OmegaNetwork.Sight(player.m_20148_(),-1,0,false));
            data(player).m_128356_("fire_at", now(player)+40); tell(player,"Omega focus broken.");
        }
    }

    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) stop(player); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) stop(player); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) stop(player); }
    /**
     * Moves the sbs_omega compound onto the new player entity, so cooldowns and the initialized
     * flag carry over.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { CompoundTag data=event.getOriginal().getPersistentData().m_128469_(TAG).m_6426_(); event.getEntity().getPersistentData().m_128365_(TAG,data); }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Sends the current frame only to the player who starts tracking a beam owner, so that
            // player sees a beam already in flight.
            Beam beam = BEAMS.get(event.getTarget().m_20148_()); if (beam != null) OmegaNetwork.to(player,frame(beam,false,false));
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppingEvent event) { for (Beam beam:new ArrayList<>(BEAMS.values())) finish(beam,false); CHARGES.clear(); MARKS.clear(); }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> command=Commands.m_82127_("omega").executes(c->{c.getSource().m_288197_(()->Component.m_237113_("Omega Beams: aim at a living enemy, or Mark before they take cover. Beams and Torment seek open routes; Judgment charges for 1.5s. Dismiss cancels. Bind the skills in Palladium."),false);return 1;});
        LiteralArgumentBuilder<CommandSourceStack> route=Commands.m_82127_("cast");
        // Registers omega cast with one literal per mode; each calls cast for the player behind
        // the command source, and the bare omega command prints the help text.
        for (String mode:List.of("beams","mark","torment","judgment","dismiss")) route.then(Commands.m_82127_(mode).executes(c->cast(c.getSource().m_81375_(),mode)));
        event.getDispatcher().register(command.then(route));
    }
}
