package net.milator;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.milator.mixin.ConnectionFloatingAccessor;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;

/**
 * Aerokenesis: four ways to move on the air and three air attacks, all trained by Air Mastery.
 *
 * Modes: 0 none, 1 scooter, 2 spout, 3 surf, 4 untethered flight. Modes 1 to 3 are rides: the
 * server moves the player each tick with AerokenesisMotion from the keys the client sends, and the
 * mixins keep vanilla travel and client move packets out of the way. Mode 4 lends Palladium flight
 * instead. Attacks send AerokenesisCurrent entities: gust (kind 0), sweep (kind 1) and, after a
 * short charge, the compressed-air sphere (kind 2).
 */
@Mod.EventBusSubscriber(modid = "sbs")
public final class AerokenesisService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs:aerokenesis");
    public static final String TAG = "sbs_aerokenesis";
    static final List<String> ACTIONS = List.of("scooter", "spout", "surf", "flight", "release", "gust", "sweep", "sphere");
    static final UUID FLIGHT = UUID.fromString("3f0c7a52-6f1e-4d2b-9a43-5b8e2d71c0a4");
    /** Travelling currents of every player, so the per-player and global limits can be counted. */
    public static final Set<AerokenesisCurrent> CURRENTS = new LinkedHashSet<>();
    /** The client's copy of each player's synced state, filled by AerokenesisClient. */
    public static final Map<UUID, CompoundTag> CLIENT = new HashMap<>();
    /** Latest ride keys per player: {keys, serial, player tick at arrival}. */
    static final Map<UUID, int[]> INPUT = new HashMap<>();

    static long now(ServerPlayer p) { return ShowtimePower.now(p); }
    static CompoundTag data(ServerPlayer p) { return ShowtimePower.data(p, TAG); }
    static boolean trained(ServerPlayer p, String ability) { return ShowtimePower.trained(p, POWER, ability); }
    public static boolean ready(ServerPlayer p) { return ShowtimePower.ready(p, POWER); }
    /**
     * The synced copy on the client, the persistent tag on the server. Neither is created here, so
     * a player without the power reads as an empty tag.
     */
    static CompoundTag state(Player p) { return p.m_9236_().f_46443_ ? CLIENT.getOrDefault(p.m_20148_(), new CompoundTag()) : p.getPersistentData().m_128469_(TAG); }
    public static int mode(Player p) { return state(p).m_128451_("mode"); }
    /** Scooter, spout and surf are rides; untethered flight (4) moves by Palladium flight. */
    public static boolean riding(Player p) { int mode = mode(p); return mode >= 1 && mode <= 3; }
    public static int mastery(Player p) { return state(p).m_128451_("mastery"); }
    /** Air Mastery as 0 to 1; 10000 is full, as in AerokenesisMotion. */
    static double progress(ServerPlayer p) { return Math.max(0, Math.min(1, mastery(p) / 10000d)); }
    /** Current travel: 16 blocks, up to 32 at full mastery. */
    public static double reach(ServerPlayer p) { return 16 + 16 * progress(p); }
    /** Damage multiplier carried by each current: 1, up to 1.5 at full mastery. */
    static float power(ServerPlayer p) { return (float) (1 + progress(p) * .5); }
    /** Keys older than 10 ticks read as none, so a silent client stops steering. */
    static int keys(ServerPlayer p) { int[] in = INPUT.get(p.m_20148_()); return in == null || p.f_19797_ - in[2] > 10 ? 0 : in[0]; }

    /**
     * Adds practice, scaled by the practiceMultiplier setting. Whole points go to mastery (capped at
     * 10000) and the fraction is kept for next time.
     */
    static void practice(ServerPlayer p, double amount) {
        CompoundTag d = data(p);
        double total = d.m_128459_("practice") + amount * ServerConfig.d(ServerConfig.AIR_PRACTICE);
        int whole = (int) Math.floor(total);
        d.m_128405_("mastery", Math.min(10000, d.m_128451_("mastery") + whole));
        d.m_128347_("practice", total - whole);
    }

    /**
     * Ride keys from the client. A serial not above the last one is a late or repeated packet and
     * is dropped; only the seven AerokenesisMotion flags are kept.
     */
    public static void input(ServerPlayer p, int keys, int serial) {
        int[] last = INPUT.get(p.m_20148_());
        if (last != null && serial <= last[1]) return;
        INPUT.put(p.m_20148_(), new int[]{keys & 127, serial, p.f_19797_});
    }

    /**
     * Switches mode. Starting a ride saves the no-gravity flag to gravity_before and turns gravity
     * off; leaving the rides puts the saved flag back. Untethered flight holds the flight-speed
     * modifier only while mode is 4.
     */
    static void enter(ServerPlayer p, int mode) {
        CompoundTag d = data(p);
        boolean was = riding(p), ride = mode >= 1 && mode <= 3;
        if (ride && !was) d.m_128379_("gravity_before", p.m_20068_());
        if (!ride && was) { p.m_20242_(d.m_128471_("gravity_before")); d.m_128473_("gravity_before"); }
        if (ride) p.m_20242_(true);
        d.m_128405_("mode", mode);
        flight(p, mode == 4);
        p.f_19789_ = 0;
    }

    static void flight(ServerPlayer p, boolean on) {
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("palladium:flight_speed"));
        AttributeInstance speed = attribute == null ? null : p.m_21051_(attribute);
        if (speed == null) return;
        if (on && speed.m_22111_(FLIGHT) == null) speed.m_22118_(new AttributeModifier(FLIGHT, "Untethered air", .6 + .6 * progress(p), AttributeModifier.Operation.ADDITION));
        if (on || speed.m_22111_(FLIGHT) == null) return;
        speed.m_22120_(FLIGHT);
        // With no flight left from any source, a leftover flight type is cleared, as Tech Jacket
        // does.
        if (FlightHandler.getAvailableFlightType(p) == FlightHandler.FlightType.NONE) {
            FlightHandler handler = ((PalladiumPlayerExtension) p).palladium$getFlightHandler();
            if (handler.getFlightType().isNotNull()) handler.setFlightType(FlightHandler.FlightType.NONE);
        }
    }

    /**
     * Ends any ride, flight, charge and gesture and restores gravity. With currents set, the
     * player's travelling currents are removed too. Players who never had the power are left
     * untouched.
     */
    public static void clear(ServerPlayer p, boolean currents) {
        INPUT.remove(p.m_20148_());
        // A copy is iterated because a removed current takes itself out of CURRENTS.
        if (currents) for (AerokenesisCurrent current : List.copyOf(CURRENTS)) if (p.equals(current.m_19749_())) current.m_146870_();
        if (!p.getPersistentData().m_128441_(TAG)) return;
        enter(p, 0);
        data(p).m_128473_("sphere_at");
        data(p).m_128473_("pose_until");
        sync(p);
    }

    /** A gesture for the client pose: 1 gust, 2 sweep, 6 compressed air. Hands alternate. */
    static void gesture(ServerPlayer p, int pose, int ticks) {
        CompoundTag d = data(p);
        d.m_128405_("pose", pose); d.m_128405_("pose_duration", ticks); d.m_128356_("pose_until", now(p) + ticks);
        d.m_128379_("left", !d.m_128471_("left"));
    }

    static void sound(ServerPlayer p, float pitch) { p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, .6f, pitch); }

    /**
     * Sends a current of the given kind along the look, from just below the eyes. Refused once the
     * player has currentsPerPlayer in flight or 128 are travelling in all.
     */
    static boolean launch(ServerPlayer p, int kind, double speed) {
        CURRENTS.removeIf(Entity::m_213877_);
        if (CURRENTS.size() >= 128 || CURRENTS.stream().filter(c -> p.equals(c.m_19749_())).count() >= ServerConfig.i(ServerConfig.AIR_CURRENTS)) {
            ShowtimePower.tell(p, "Too many currents are still in the air.");
            return false;
        }
        AerokenesisCurrent current = SidewaysMod.AEROKENESIS_CURRENT.get().m_20615_(p.m_9236_());
        if (current == null) return false;
        Vec3 look = p.m_20154_();
        current.configure(p, kind, power(p), p.m_146892_().m_82520_(0, -.3, 0).m_82549_(look.m_82490_(.6)), look.m_82490_(speed));
        if (!p.m_284548_().m_7967_(current)) return false;
        CURRENTS.add(current);
        return true;
    }

    /**
     * Damages and pushes a target hit by a current. Only a hit that lands trains mastery: 3 for a
     * gust or sweep, 5 for the sphere.
     */
    public static void hit(ServerPlayer owner, LivingEntity target, float damage, Vec3 dir, double knock, String kind, float power) {
        if (!ShowtimePower.target(owner, target) || !target.m_6469_(owner.m_269291_().m_269075_(owner), damage * power)) return;
        // knockback pushes away from the given x and z, so the direction is negated.
        target.m_147240_(knock, -dir.f_82479_, -dir.f_82481_);
        target.f_19864_ = true;
        practice(owner, kind.equals("sphere") ? 5 : 3);
        Vec3 at = ShowtimePower.center(target);
        AerokenesisNetwork.fx(owner, 3, at, at.m_82549_(dir), 14);
    }

    /** Eligible targets within radius of the point with a clear line to it. */
    public static List<LivingEntity> targets(ServerPlayer owner, Vec3 point, double radius) {
        return owner.m_284548_().m_6443_(LivingEntity.class, new AABB(point, point).m_82400_(radius),
                e -> ShowtimePower.target(owner, e) && ShowtimePower.center(e).m_82557_(point) <= radius * radius
                        && ShowtimePower.clear(owner, point, ShowtimePower.center(e)));
    }

    public static int cast(ServerPlayer p, String id) {
        if (id.equals("release")) {
            // Release needs no training, so a ride can always be left.
            boolean busy = mode(p) != 0 || data(p).m_128441_("sphere_at");
            clear(p, false);
            if (busy) { AerokenesisNetwork.fx(p, 2, p.m_20182_(), p.m_20182_(), 20); sound(p, .7f); }
            return busy ? 1 : 0;
        }
        if (!ACTIONS.contains(id) || !ready(p) || !trained(p, id)) return 0;
        CompoundTag d = data(p);
        long now = now(p);
        switch (id) {
            case "scooter", "spout", "surf", "flight" -> {
                int mode = id.equals("scooter") ? 1 : id.equals("spout") ? 2 : id.equals("surf") ? 3 : 4;
                // Casting the form already held lets go of it.
                if (mode(p) == mode) return cast(p, "release");
                if (mode == 4 && !ServerConfig.on(ServerConfig.AIR_FLIGHT)) { ShowtimePower.tell(p, "Untethered flight is disabled on this server."); return 0; }
                if (p.m_20159_()) return 0;
                enter(p, mode);
                AerokenesisNetwork.fx(p, 1, p.m_20182_(), p.m_20182_(), 20);
                sound(p, 1.4f);
            }
            case "gust", "sweep" -> {
                boolean gust = id.equals("gust");
                if (d.m_128454_("cd_" + id) > now || d.m_128441_("sphere_at") || !launch(p, gust ? 0 : 1, gust ? 1.6 : 1.2)) return 0;
                ShowtimePower.cooldown(p, d, id, gust ? 10 : 30);
                gesture(p, gust ? 1 : 2, gust ? 10 : 14);
                sound(p, gust ? 1.5f : 1.0f);
            }
            case "sphere" -> {
                // The sphere leaves after a 16-tick charge, fired from advance.
                if (d.m_128454_("cd_" + id) > now || d.m_128441_("sphere_at")) return 0;
                d.m_128356_("sphere_at", now + 16);
                ShowtimePower.cooldown(p, d, id, 80);
                gesture(p, 6, 24);
                sound(p, .6f);
            }
            default -> { return 0; }
        }
        sync(p);
        return 1;
    }

    /**
     * One ride step, the same one AerokenesisClient.travel predicts: the move is dropped when
     * AerokenesisMotion.safe refuses it, and a horizontal bump keeps 40% of the horizontal speed.
     * Ridden distance trains mastery at 0.1 per block.
     */
    static void ride(ServerPlayer p, int mode) {
        Vec3 motion = AerokenesisMotion.step(mode, keys(p), p.m_146908_(), p.m_146909_(), p.m_20184_(), mastery(p),
                AerokenesisMotion.floor(p, mode == 1 ? 6 : 24), p.m_20186_(), ServerConfig.d(ServerConfig.AIR_SPEED));
        if (AerokenesisMotion.safe(p, motion)) {
            Vec3 before = p.m_20182_();
            p.m_20242_(true);
            p.m_20256_(motion);
            p.m_6478_(MoverType.SELF, motion);
            if (p.f_19862_) p.m_20256_(p.m_20184_().m_82542_(.4, 1, .4));
            practice(p, p.m_20182_().m_82554_(before) * .1);
        }
        // Fall distance and the connection's floating counters are reset every tick so neither
        // fall damage nor the flying kick triggers while riding.
        p.f_19789_ = 0;
        p.f_8906_.m_9953_();
        if (p.f_8906_ instanceof ConnectionFloatingAccessor access) { access.skipzSetFloating(false); access.skipzSetFloatingTicks(0); }
    }

    static void advance(ServerPlayer p) {
        if (!p.getPersistentData().m_128441_(TAG) && ShowtimePower.holder(p, POWER) == null) return;
        CompoundTag d = data(p);
        // Losing the power, a blocked or controlled state, or mounting something ends every form.
        if (!ready(p) || p.m_20159_()) {
            if (d.m_128451_("mode") != 0 || d.m_128441_("sphere_at")) clear(p, false);
            return;
        }
        if (mode(p) == 4 && !ServerConfig.on(ServerConfig.AIR_FLIGHT)) enter(p, 0);
        if (riding(p)) ride(p, mode(p));
        if (d.m_128441_("sphere_at") && now(p) >= d.m_128454_("sphere_at")) {
            d.m_128473_("sphere_at");
            launch(p, 2, 1.0);
            sync(p);
        }
        // Rides sync every tick for the client's position check; otherwise twice a second keeps
        // the client's copy from timing out.
        if (riding(p) || p.f_19797_ % 10 == 0) sync(p);
    }

    /**
     * While riding, gravity is the flag to restore afterwards; otherwise it is the player's own.
     * Timers are sent as remaining ticks.
     */
    static CompoundTag snapshot(ServerPlayer p) {
        CompoundTag d = p.getPersistentData().m_128469_(TAG), out = new CompoundTag();
        long now = now(p);
        int mode = d.m_128451_("mode"), left = (int) Math.max(0, d.m_128454_("pose_until") - now);
        out.m_128379_("active", ready(p));
        out.m_128405_("mode", mode);
        out.m_128405_("mastery", d.m_128451_("mastery"));
        out.m_128379_("flying", riding(p) || mode == 4 && !p.m_20096_());
        out.m_128379_("gravity", riding(p) ? d.m_128471_("gravity_before") : p.m_20068_());
        out.m_128347_("x", p.m_20185_()); out.m_128347_("y", p.m_20186_()); out.m_128347_("z", p.m_20189_());
        Vec3 motion = p.m_20184_();
        out.m_128347_("vx", motion.f_82479_); out.m_128347_("vy", motion.f_82480_); out.m_128347_("vz", motion.f_82481_);
        out.m_128347_("speed_scale", ServerConfig.d(ServerConfig.AIR_SPEED));
        // The floor under a spout, for its ground effect; left out when nothing is within reach.
        double floor = mode == 2 ? AerokenesisMotion.floor(p, 24) : Double.NaN;
        if (Double.isFinite(floor)) out.m_128347_("floor", floor);
        out.m_128405_("pose", left > 0 ? d.m_128451_("pose") : 0);
        out.m_128405_("pose_duration", d.m_128451_("pose_duration"));
        out.m_128405_("pose_left", left);
        out.m_128379_("left", d.m_128471_("left"));
        out.m_128405_("charge", d.m_128441_("sphere_at") ? (int) Math.max(1, d.m_128454_("sphere_at") - now) : 0);
        return out;
    }

    static void sync(ServerPlayer p) {
        // The "mastery" energy bar shows the earned mastery.
        IPowerHolder h = ShowtimePower.holder(p, POWER);
        EnergyBar bar = h == null ? null : h.getEnergyBars().get("mastery");
        if (bar != null) bar.set(mastery(p));
        AerokenesisNetwork.sync(p, snapshot(p));
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) { if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p) advance(p); }
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking e) { if (e.getEntity() instanceof ServerPlayer p && e.getTarget() instanceof ServerPlayer target && target.getPersistentData().m_128441_(TAG)) AerokenesisNetwork.to(p, target, snapshot(target)); }
    /** A form saved with the player does not survive a relog; gravity is restored on login. */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p, false); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p, true); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p, true); }
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p, true); }
    /** Mastery carries over to the new body; forms and timers do not. */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) {
        if (!e.getOriginal().getPersistentData().m_128441_(TAG)) return;
        CompoundTag copy = e.getOriginal().getPersistentData().m_128469_(TAG).m_6426_();
        for (String key : List.of("mode", "gravity_before", "sphere_at", "pose_until")) copy.m_128473_(key);
        e.getEntity().getPersistentData().m_128365_(TAG, copy);
    }
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { for (AerokenesisCurrent current : List.copyOf(CURRENTS)) current.m_146870_(); CURRENTS.clear(); INPUT.clear(); }

    @SubscribeEvent public static void commands(RegisterCommandsEvent e) {
        var root = Commands.m_82127_("aerokenesis").executes(c -> { ShowtimePower.tell(c.getSource().m_81375_(), "Air Mastery " + mastery(c.getSource().m_81375_()) + "/10000. Train by riding and landing hits. /aerokenesis scooter|spout|surf|flight|release|gust|sweep|sphere"); return 1; });
        for (String id : ACTIONS) root.then(Commands.m_82127_(id).executes(c -> cast(c.getSource().m_81375_(), id)));
        e.getDispatcher().register(root);
    }
}
