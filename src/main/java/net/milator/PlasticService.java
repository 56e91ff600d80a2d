/*
 * Runs a stretchy-body power on the server. Casts arrive through cast, often from the commands
 * registered at the end. A cast spends energy from the "elasticity" bar and either changes the
 * stored shape mode or starts an arm action. Each player tick then runs update, which expires
 * timed states, applies per-mode effects, drains or restores energy, advances the arm, refreshes
 * attribute modifiers and sends a snapshot. Per-player state lives in the persistent-data compound
 * under TAG, while arms, live players and the last sent snapshots live in static maps keyed by
 * UUID. Forge handlers adjust size, damage, falls, arrows, mob targeting and item use by mode, and
 * reset state on logout, death, dimension change and server stop.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.mixin.ConnectionFloatingAccessor;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class PlasticService {
    /**
     * Identifies this power to ShowtimePower for the holder, training and readiness lookups below.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "plastic_man");
    /**
     * The presence of this compound in persistent data marks a player as a user of the power; the
     * update, logout, dimension, death, login, clone, track and reset paths check it before doing
     * anything.
     */
    static final String TAG = "sbs_plastic_man";
    /**
     * Stored as an int under "mode". The order matters: mode() clamps stored values to 0..8, and
     * melee and use treat FLAT..TABLE (1 to 6) as one range.
     */
    public static final int HUMAN = 0, FLAT = 1, BALL = 2, SNAKE = 3, GLIDER = 4, CHAIR = 5, TABLE = 6, PERISCOPE = 7,
            GIANT = 8;
    /**
     * Read by mode and eyeHeight in place of the persistent tag when the level's f_46443_ flag is
     * set; this class never writes to it.
     */
    public static final Map<UUID, CompoundTag> CLIENT = new HashMap<>();
    /**
     * Filled by setup. cleanup uses the removal result to decide whether to send a final snapshot,
     * and stop walks it to clean up every registered player.
     */
    static final Map<UUID, ServerPlayer> LIVE = new HashMap<>();
    /**
     * Holds at most one arm per player. In cast, kind 1 is punch, 2 is wallop, 3 is grapple and 4
     * is wrap; kind 5 only appears in snapshots, for the retract animation.
     */
    static final Map<UUID, Arm> ARMS = new HashMap<>();
    /**
     * LAST and SYNC hold the last snapshot sent to each player and the tick it was sent, so sync
     * can skip repeats.
     */
    static final Map<UUID, CompoundTag> LAST = new HashMap<>();
    static final Map<UUID, Long> SYNC = new HashMap<>();
    /**
     * Paired by index with the values array in modifiers, and the index also seeds each modifier's
     * UUID, so reordering this array moves stored modifiers onto different attributes.
     */
    static final Attribute[] ATTRS = {Attributes.f_22276_, Attributes.f_22284_, Attributes.f_22281_,
            Attributes.f_22278_, Attributes.f_22279_};

    /**
     * One extending arm. start and heartbeat are tick stamps from now(); hit becomes true once
     * strike has run, so a punch lands only once.
     */
    static final class Arm {
        final ServerPlayer owner;
        final int kind, side;
        final Vec3 end;
        final BlockPos anchor;
        final LivingEntity target;
        long start, heartbeat;
        boolean hit;

        Arm(ServerPlayer owner, int kind, Vec3 end, LivingEntity target) {
            this.owner = owner;
            this.kind = kind;
            this.end = end;
            // A point 0.05 past end, along the same vector cast and ray aim with, so a grapple
            // aimed at a block face gives a block position inside that block; armTick checks this
            // block every tick while the grapple holds.
            this.anchor = BlockPos.m_274446_(end.m_82549_(owner.m_20154_().m_82490_(0.05)));
            this.target = target;
            // Stored as -1 or 1 so snapshot and the retract data can tell clients which side the
            // arm comes from.
            this.side = owner.m_5737_() == HumanoidArm.LEFT ? -1 : 1;
            // Both stamps start at creation; grapple casts move heartbeat forward, while age is
            // always measured from start.
            this.start = this.heartbeat = now(owner);
        }
    }

    static CompoundTag data(ServerPlayer p) {
        return ShowtimePower.data(p, TAG);
    }

    static long now(ServerPlayer p) {
        return ShowtimePower.now(p);
    }

    static IPowerHolder holder(ServerPlayer p) {
        return ShowtimePower.holder(p, POWER);
    }

    static boolean trained(ServerPlayer p, String id) {
        return ShowtimePower.trained(p, POWER, id);
    }

    /**
     * Besides the power's own readiness, this depends on the other services' states: the
     * BeastBoyService form check, a Clayface form below 2, and not being phased. update cleans
     * everything up whenever this turns false.
     */
    static boolean ready(ServerPlayer p) {
        return ShowtimePower.ready(p, POWER) && !p.m_213877_() && BeastBoyService.form(p).m_128456_()
                && ClayfaceService.form(p) < 2 && !VisionService.phased(p);
    }

    static EnergyBar bar(ServerPlayer p) {
        IPowerHolder h = holder(p);
        // Returns null when the player has no holder; setup and spend check for that before using
        // the bar.
        return h == null ? null : h.getEnergyBars().get("elasticity");
    }

    public static int mode(Player p) {
        // Players that fail this check always count as HUMAN, whatever the tag holds.
        if (!p.m_6084_())
            return HUMAN;
        CompoundTag d = p.m_9236_().f_46443_ ? CLIENT.get(p.m_20148_()) : p.getPersistentData().m_128469_(TAG);
        // A missing CLIENT entry gives HUMAN, and the clamp keeps out-of-range values valid: a
        // stored 12 reads as GIANT (8), and -3 reads as HUMAN.
        return d == null ? HUMAN : Math.max(HUMAN, Math.min(GIANT, d.m_128451_("mode")));
    }

    public static boolean elytraBody(LivingEntity e) {
        // On the server gliding also needs ready(); on other sides the mode alone decides.
        return e instanceof Player p && mode(p) == GLIDER && (!(p instanceof ServerPlayer sp) || ready(sp));
    }

    static boolean canGlide(Player p) {
        // cast uses this to refuse entering GLIDER, with the message about water, riding and
        // levitation, and update reverts the glider once it turns false.
        return !p.m_20096_() && !p.m_20069_() && !p.m_20159_() && !p.m_5803_()
                && !p.m_21023_(MobEffects.f_19620_);
    }

    public static void stopBodyFlight(Player p) {
        // Flight is only stopped when the chest item can't elytra-fly on its own, so a worn elytra
        // keeps the player flying after leaving GLIDER.
        if (!p.m_6844_(EquipmentSlot.CHEST).canElytraFly(p))
            p.m_36321_();
    }

    public static EntityDimensions dimensions(int mode) {
        // Width and height for each mode. fits builds its test box from these, and the Size
        // handler applies them; HUMAN and unknown values get 0.6 by 1.8.
        return switch (mode) {
            case FLAT -> EntityDimensions.m_20395_(0.78f, 0.20f);
            case BALL -> EntityDimensions.m_20395_(0.86f, 0.86f);
            case SNAKE -> EntityDimensions.m_20395_(0.52f, 0.55f);
            case GLIDER -> EntityDimensions.m_20395_(0.60f, 0.60f);
            case CHAIR -> EntityDimensions.m_20395_(0.72f, 1.05f);
            case TABLE -> EntityDimensions.m_20395_(0.90f, 0.80f);
            case PERISCOPE -> EntityDimensions.m_20395_(0.60f, 3.80f);
            case GIANT -> EntityDimensions.m_20395_(1.20f, 3.60f);
            default -> EntityDimensions.m_20395_(0.60f, 1.80f);
        };
    }

    static float eye(int mode) {
        // Each eye height sits inside the same mode's box, for example FLAT's 0.14 in a box 0.20
        // tall.
        return switch (mode) {
            case FLAT -> 0.14f;
            case BALL -> 0.58f;
            case SNAKE -> 0.40f;
            case GLIDER -> 0.40f;
            case CHAIR -> 0.86f;
            case TABLE -> 0.63f;
            case PERISCOPE -> 3.52f;
            case GIANT -> 3.24f;
            default -> 1.62f;
        };
    }

    public static float eyeHeight(Player p) {
        // Any non-human mode uses its fixed eye height. In HUMAN, a spring charge lowers the eye
        // by up to 43% over 30 ticks.
        int mode = mode(p);
        if (mode != HUMAN)
            return eye(mode);
        if (p.m_9236_().f_46443_) {
            CompoundTag d = CLIENT.get(p.m_20148_());
            // On this branch the charge time is the snapshot's "spring" value (ticks held + 1).
            // Example: spring 15 gives 1.62 * (1 - 0.5 * 0.43) ≈ 1.27, and 30 or more gives about
            // 0.92.
            return d != null && d.m_128451_("spring") > 0 ? 1.62f * (1f - Math.min(1f, d.m_128451_("spring") / 30f) * 0.43f) : 1.62f;
        }
        if (p instanceof ServerPlayer sp && sp.getPersistentData().m_128469_(TAG).m_128441_("spring_start"))
            return 1.62f * (1f - Math.min(1f, (now(sp) - data(sp).m_128454_("spring_start")) / 30f) * 0.43f);
        return 1.62f;
    }

    /**
     * Runs on every ready tick and every cast, so a change in mastery training resizes the bar
     * (300 versus 220) on the next call.
     */
    static void setup(ServerPlayer p) {
        EnergyBar b = bar(p);
        if (b == null)
            return;
        int max = trained(p, "mastery") ? 300 : 220;
        b.setMax(max);
        b.setOverriddenMaxValue(max);
        // The bar is filled only on the first setup; the "initialized" flag stops later calls from
        // refilling it. Rogue holders skip the fill but are still flagged.
        if (!data(p).m_128471_("initialized")) {
            if (!(holder(p) instanceof RoguePowerHolder))
                b.set(max);
            data(p).m_128379_("initialized", true);
        }
        // Registering here lets stop clean the player up on shutdown.
        LIVE.put(p.m_20148_(), p);
    }

    static boolean spend(ServerPlayer p, String id, int amount, int cooldownTicks) {
        // Fails without charging anything when there is no bar, too little energy or a running
        // "cd_" + id cooldown. Example: with 20 energy, a 24-cost spring returns false.
        if (bar(p) == null || bar(p).get() < amount || data(p).m_128454_("cd_" + id) > now(p))
            return false;
        bar(p).add(-amount);
        ShowtimePower.cooldown(p, data(p), id, cooldownTicks);
        // Any successful spend pauses passive regeneration for 30 ticks through quiet_at, which
        // update checks.
        data(p).m_128356_("quiet_at", now(p) + 30);
        return true;
    }

    static void sound(ServerPlayer p, SoundEvent sound, float pitch) {
        // Played at the player's block position at a fixed volume of 0.5; only the pitch varies by
        // caller.
        p.m_9236_().m_5594_(null, p.m_20183_(), sound, SoundSource.PLAYERS, 0.5f, pitch);
    }

    static void push(ServerPlayer p, Vec3 velocity) {
        p.m_20256_(velocity);
        p.f_19864_ = true;
        // The motion packet goes to the player's own connection so their client takes on the new
        // velocity at once.
        p.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(p));
    }

    /**
     * Adds or removes five ADDITION modifiers. When turning them off and none were applied, it
     * returns at once, so players who aren't ready don't touch their attributes every tick.
     */
    static void modifiers(ServerPlayer p, boolean active) {
        CompoundTag d = data(p);
        if (!active && !d.m_128471_("stats_applied"))
            return;
        d.m_128379_("stats_applied", active);
        int mode = mode(p);
        // Movement offset by mode: BALL +0.11, SNAKE +0.065, FLAT -0.025, PERISCOPE -0.045, CHAIR
        // and TABLE -0.07, and 0 otherwise. A spring charge overrides it with -0.07.
        double speed = mode == BALL ? 0.11 : mode == SNAKE ? 0.065 : mode == FLAT ? -0.025
                : mode == PERISCOPE ? -0.045 : mode == CHAIR || mode == TABLE ? -0.07 : 0;
        if (d.m_128441_("spring_start"))
            speed = -0.07;
        double[] values = {12, 6, mode == GIANT ? 12 : 4, 0.4, speed};
        // The health fraction is taken before changing anything; the Math.max guard avoids
        // dividing by a zero max.
        float max = p.m_21233_(), ratio = p.m_21223_() / Math.max(1f, max);
        for (int i = 0; i < ATTRS.length; i++) {
            AttributeInstance a = p.m_21051_(ATTRS[i]);
            if (a == null)
                continue;
            // A name-based UUID from a fixed string plus the index gives the same id every time,
            // so the modifier already on the player is found and replaced instead of stacked.
            UUID id = UUID.nameUUIDFromBytes(("sbs:plastic_man/" + i).getBytes(StandardCharsets.UTF_8));
            double value = active ? values[i] : 0;
            AttributeModifier existing = a.m_22111_(id);
            // Modifiers are rebuilt only when the value changes, so the call made every tick costs
            // little. A value of 0 only removes, so HUMAN leaves no speed modifier.
            if (existing == null || existing.m_22218_() != value) {
                a.m_22120_(id);
                if (value != 0)
                    a.m_22118_(new AttributeModifier(id, "Malleable physiology", value,
                            AttributeModifier.Operation.ADDITION));
            }
        }
        // Keeps the same health fraction when the max changes. Example: 10 of 20 health with a new
        // max of 32 becomes 16.
        if (p.m_21233_() != max)
            p.m_21153_(Math.min(p.m_21233_(), ratio * p.m_21233_()));
    }

    static boolean fits(ServerPlayer p, Vec3 base, int mode) {
        EntityDimensions size = dimensions(mode);
        // The box is centred horizontally on base, with its bottom at base.y and the width and
        // height of the mode.
        AABB box = new AABB(base.f_82479_ - size.f_20377_ / 2, base.f_82480_, base.f_82481_ - size.f_20377_ / 2,
                base.f_82479_ + size.f_20377_ / 2, base.f_82480_ + size.f_20378_, base.f_82481_ + size.f_20377_ / 2);
        ServerLevel level = p.m_284548_();
        // All four checks must pass: strictly inside the level's two height bounds, the border
        // check, the corner-to-corner block range check and the final level check against the
        // player and box.
        return box.f_82289_ > level.m_141937_() && box.f_82292_ < level.m_151558_()
                && level.m_6857_().m_61935_(box)
                && level.m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))
                && level.m_45756_(p, box);
    }

    /**
     * Records the feet position and dimension id; human teleports back here as a last resort, and
     * only within the same dimension.
     */
    static void remember(ServerPlayer p) {
        CompoundTag d = data(p);
        d.m_128347_("safe_x", p.m_20185_());
        d.m_128347_("safe_y", p.m_20186_());
        d.m_128347_("safe_z", p.m_20189_());
        d.m_128359_("safe_dim", p.m_9236_().m_46472_().m_135782_().toString());
    }

    static void setMode(ServerPlayer p, int mode) {
        p.m_5810_();
        CompoundTag d = data(p);
        int old = mode(p);
        // When the mode is unchanged, nothing past this point runs, so the morph stamps and sync
        // stay as they were.
        if (old == mode)
            return;
        // from_mode and morph_at feed the snapshot's "from_mode" and "morph_age" (capped at 12
        // ticks) for the shape-change animation.
        d.m_128405_("from_mode", old);
        d.m_128405_("mode", mode);
        d.m_128356_("morph_at", now(p));
        // A mode change clears any pending exit, so update stops its every-10-ticks retry.
        d.m_128473_("exit_pending");
        // Body flight starts on entering GLIDER and goes through stopBodyFlight on leaving it.
        if (mode == GLIDER)
            p.m_36319_();
        else if (old == GLIDER)
            stopBodyFlight(p);
        p.m_6210_();
        // Attributes and watchers are updated in the same call, so the new mode's stats and
        // snapshot apply at once.
        modifiers(p, ready(p));
        sync(p);
    }

    /**
     * Returns the player to HUMAN. With allowSearch false it only unfolds in place and otherwise
     * tells the player there is no room. With true it tries nearby spots, then the remembered safe
     * spot, and if all fail it sets exit_pending and returns false.
     */
    static boolean human(ServerPlayer p, boolean allowSearch) {
        if (mode(p) == HUMAN)
            return true;
        if (!p.m_6084_()) {
            // A player that fails the check has only its mode written; no room test, sound or sync
            // follows.
            data(p).m_128405_("mode", HUMAN);
            return true;
        }
        if (fits(p, p.m_20182_(), HUMAN)) {
            setMode(p, HUMAN);
            return true;
        }
        if (!allowSearch) {
            ShowtimePower.tell(p, "A little room to unfold, please.");
            return false;
        }
        // Tries square rings 1 to 3 blocks out, and on each ring the heights 0, +1, -1, +2, -2, +3
        // in that order, so nearer rings and smaller height changes win. There are 8, 16 and 24
        // cells per ring at each height, 288 tests at most.
        for (int radius = 1; radius <= 3; radius++)
            for (int y : new int[]{0, 1, -1, 2, -2, 3})
                for (int dx = -radius; dx <= radius; dx++)
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Skips the inside of the square, so each radius tests only its ring; the
                        // player's own column (dx = dz = 0) is never tested at other heights.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius)
                            continue;
                        Vec3 target = p.m_20182_().m_82520_(dx, y, dz);
                        if (fits(p, target, HUMAN)) {
                            // Teleports through the connection and keeps the current yaw and
                            // pitch.
                            p.f_8906_.m_9774_(target.f_82479_, target.f_82480_, target.f_82481_, p.m_146908_(),
                                    p.m_146909_());
                            setMode(p, HUMAN);
                            return true;
                        }
                    }
        CompoundTag d = data(p);
        if (d.m_128461_("safe_dim").equals(p.m_9236_().m_46472_().m_135782_().toString())) {
            Vec3 safe = new Vec3(d.m_128459_("safe_x"), d.m_128459_("safe_y"), d.m_128459_("safe_z"));
            if (fits(p, safe, HUMAN)) {
                p.f_8906_.m_9774_(safe.f_82479_, safe.f_82480_, safe.f_82481_, p.m_146908_(), p.m_146909_());
                setMode(p, HUMAN);
                return true;
            }
        }
        // update sees this flag while the player isn't ready and then retries cleanup only every
        // 10th tick.
        d.m_128379_("exit_pending", true);
        return false;
    }

    static int morph(ServerPlayer p, String id, int mode, int energy, int cooldown) {
        // Casting the current shape again toggles back to human without spending energy; the
        // result is 1 only if there was room.
        if (mode(p) == mode)
            return human(p, false) ? 1 : 0;
        // spend comes last in this chain, so a refusal for riding, the m_5803_ state or lack of
        // room costs no energy or cooldown.
        if (p.m_20159_() || p.m_5803_() || !fits(p, p.m_20182_(), mode) || !spend(p, id, energy, cooldown))
            return 0;
        // The safe spot is updated only when leaving a human stance that itself fits, so human
        // always has a real spot to come back to.
        if (mode(p) == HUMAN && fits(p, p.m_20182_(), HUMAN))
            remember(p);
        // Entering a shape drops any arm, spring or brace first.
        cancelActions(p);
        setMode(p, mode);
        sound(p, SoundEvents.f_12388_, 1.15f);
        return 1;
    }

    /**
     * Walks out one block at a time along the aim vector for up to max steps and stops at the
     * first position that fails the level or border check. It then clips from the eye to that
     * distance against block colliders, ignoring fluids, and returns the hit point, or the clip
     * end if nothing is hit.
     */
    static Vec3 ray(ServerPlayer p, double max) {
        Vec3 start = p.m_146892_();
        double distance = 0;
        // With a double limit such as 20, this runs for i = 1..20. If the first step fails,
        // distance stays 0 and the clip returns the eye position.
        for (int i = 1; i <= max; i++) {
            BlockPos pos = BlockPos.m_274446_(start.m_82549_(p.m_20154_().m_82490_(i)));
            if (!p.m_9236_().m_46805_(pos) || !p.m_9236_().m_6857_().m_61937_(pos))
                break;
            distance = i;
        }
        return p.m_9236_().m_45547_(new ClipContext(start, start.m_82549_(p.m_20154_().m_82490_(distance)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_82450_();
    }

    static double reach(ServerPlayer p) {
        // Reach is 10 while brittle (set by hurt for 80 ticks); otherwise 28 with mastery and 20
        // without.
        return data(p).m_128454_("brittle_until") > now(p) ? 10 : trained(p, "mastery") ? 28 : 20;
    }

    static boolean freeHands(ServerPlayer p) {
        // Arm casts need HUMAN, no m_20159_ state, no spring charge and no active brace.
        return mode(p) == HUMAN && !p.m_20159_() && !data(p).m_128441_("spring_start")
                && data(p).m_128454_("brace_until") <= now(p);
    }

    /**
     * Removes the arm and resets wrap resistance. Grapples and wraps (kind 3 and up) leave 6 ticks
     * of retract data that snapshot reports as arm kind 5; punches and wallops retract without it.
     */
    static void endArm(ServerPlayer p) {
        Arm arm = ARMS.remove(p.m_20148_());
        data(p).m_128473_("resist");
        if (arm != null && arm.kind >= 3) {
            CompoundTag d = data(p);
            // A wrap retracts from the target's current centre, not from where it first grabbed.
            Vec3 from = arm.target == null ? arm.end : arm.target.m_20191_().m_82399_();
            d.m_128356_("retract_until", now(p) + 6);
            d.m_128405_("retract_side", arm.side);
            d.m_128347_("rx", from.f_82479_);
            d.m_128347_("ry", from.f_82480_);
            d.m_128347_("rz", from.f_82481_);
        }
        // The grapple's cooldown starts only on release, since its cast spent energy with no
        // cooldown.
        if (arm != null && arm.kind == 3)
            ShowtimePower.cooldown(p, data(p), "grapple", 40);
        sync(p);
    }

    static void strike(Arm arm) {
        ServerPlayer p = arm.owner;
        Vec3 start = p.m_146892_();
        // Clips from the eye to the stored end point. If the impact is farther than a squared
        // distance of 0.12 (about 0.35 blocks) from it, something came in the way and the strike
        // does nothing, with no effect or sound.
        Vec3 impact = p.m_9236_().m_45547_(new ClipContext(start, arm.end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p)).m_82450_();
        if (impact.m_82557_(arm.end) > 0.12)
            return;
        // The wallop hits up to 8 targets within 3.2 blocks, and the punch up to 3 within 0.9,
        // taken in the order the level returns them.
        double radius = arm.kind == 2 ? 3.2 : 0.9;
        int count = 0;
        for (LivingEntity e : p.m_284548_().m_6443_(LivingEntity.class, new AABB(impact, impact).m_82400_(radius),
                e -> ShowtimePower.target(p, e) && e.m_20191_().m_82399_().m_82557_(arm.end) < radius * radius)
                .stream().limit(arm.kind == 2 ? 8 : 3).toList()) {
            // A target without a clear line from the eye is skipped, so the blow doesn't hit
            // through walls.
            if (!ShowtimePower.clear(p, start, e.m_20191_().m_82399_()))
                continue;
            // Damage is 12 or 6 against players and 48 or 22 against others (wallop or punch).
            float power = e instanceof Player ? arm.kind == 2 ? 12 : 6 : arm.kind == 2 ? 48 : 22;
            // Knockback is applied only when the damage call reports success, and count tracks
            // those hits to pick the sound.
            if (e.m_6469_(p.m_269291_().m_269075_(p), power)) {
                e.m_147240_(arm.kind == 2 ? 1.35 : 0.55, p.m_20185_() - e.m_20185_(), p.m_20189_() - e.m_20189_());
                count++;
            }
        }
        // The effect and sound still play when no entity was hit; only the sound differs.
        PlasticNetwork.effect(p, arm.kind == 2 ? 1 : 0, impact, impact, 16);
        sound(p, count > 0 ? SoundEvents.f_12384_ : SoundEvents.f_12388_, arm.kind == 2 ? 0.55f : 1.2f);
    }

    /**
     * Dispatches one ability id and returns 1 on success and 0 otherwise. Shape ids go through
     * morph; spring, brace and grapple are held by casting again each tick; punch, wallop, grapple
     * and wrap then need free hands and no active arm.
     */
    public static int cast(ServerPlayer p, String id) {
        // Reset needs only the tag, not readiness or training, so a player can always try to
        // unfold.
        if (id.equals("reset")) {
            if (!p.getPersistentData().m_128441_(TAG))
                return 0;
            cancelActions(p);
            boolean success = human(p, false);
            modifiers(p, ready(p));
            sync(p);
            return success ? 1 : 0;
        }
        if (!ready(p) || !trained(p, id))
            return 0;
        // setup runs before the tag is read, so the bar's max and the LIVE entry are current for
        // this cast.
        setup(p);
        CompoundTag d = data(p);
        Arm active = ARMS.get(p.m_20148_());
        // Energy and cooldown ticks: flat 12/40, ball 14/40 and snake 16/60. An active arm doesn't
        // block these, because morph cancels it.
        if (id.equals("flat"))
            return morph(p, id, FLAT, 12, 40);
        if (id.equals("ball"))
            return morph(p, id, BALL, 14, 40);
        if (id.equals("snake"))
            return morph(p, id, SNAKE, 16, 60);
        if (id.equals("glider")) {
            // canGlide gates only entering GLIDER; leaving it through morph's toggle works
            // anywhere.
            if (mode(p) != GLIDER && !canGlide(p)) {
                ShowtimePower.tell(p, "Catch clear air first: no water, riding or levitation.");
                return 0;
            }
            return morph(p, id, GLIDER, 16, 60);
        }
        if (id.equals("prop")) {
            // Prop cycle: CHAIR turns into TABLE for free when m_6144_ is false. TABLE, or CHAIR
            // with that check true, goes back to human. From any other mode, morph picks TABLE or
            // CHAIR by the same check for 12 energy and a 60-tick cooldown.
            if (mode(p) == CHAIR && !p.m_6144_()) {
                if (!fits(p, p.m_20182_(), TABLE))
                    return 0;
                setMode(p, TABLE);
                return 1;
            }
            if (mode(p) == TABLE || mode(p) == CHAIR)
                return human(p, false) ? 1 : 0;
            return morph(p, id, p.m_6144_() ? TABLE : CHAIR, 12, 60);
        }
        if (id.equals("periscope")) {
            // morph also returns 1 when it toggled back to human, so the mode check makes sure the
            // 160-tick periscope timer is set only on entry; update reverts the shape when it runs
            // out.
            int result = morph(p, id, PERISCOPE, 16, 100);
            if (result == 1 && mode(p) == PERISCOPE)
                d.m_128356_("periscope_until", now(p) + 160);
            return result;
        }
        if (id.equals("giant")) {
            // The giant shape costs 40 energy with a 400-tick cooldown, lasts 200 ticks and drains
            // 6 energy every 20 ticks in update.
            int result = morph(p, id, GIANT, 40, 400);
            if (result == 1 && mode(p) == GIANT)
                d.m_128356_("giant_until", now(p) + 200);
            return result;
        }
        if (id.equals("spring")) {
            // While charging, each cast pushes spring_until to now + 4, so the charge lasts only
            // while casts keep coming at least every 4 ticks; update launches the player once they
            // stop.
            if (d.m_128441_("spring_start")) {
                d.m_128356_("spring_until", now(p) + 4);
                return 1;
            }
            // A new charge needs HUMAN, no arm and the m_20096_ check, and costs 24 with no
            // cooldown here; update gives the 120-tick cooldown on release.
            if (mode(p) != HUMAN || active != null || !p.m_20096_() || !spend(p, id, 24, 0))
                return 0;
            d.m_128356_("spring_start", now(p));
            d.m_128356_("spring_until", now(p) + 4);
            // Applying modifiers at once puts the charge's -0.07 speed in place from the first
            // tick.
            modifiers(p, true);
            sound(p, SoundEvents.f_12311_, 0.8f);
            sync(p);
            return 1;
        }
        if (id.equals("brace")) {
            if (d.m_128441_("brace_start")) {
                // Holding extends the brace only up to 80 ticks after it started. Example: start
                // 100 at tick 178 gives min(180, 182) = 180.
                d.m_128356_("brace_until", Math.min(d.m_128454_("brace_start") + 80, now(p) + 4));
                return 1;
            }
            // Starting a brace costs 18 energy with a 160-tick cooldown.
            if (!freeHands(p) || active != null || !spend(p, id, 18, 160))
                return 0;
            d.m_128356_("brace_start", now(p));
            d.m_128356_("brace_until", now(p) + 4);
            sync(p);
            return 1;
        }
        // Refreshes an active grapple's heartbeat; armTick lets go after 4 ticks without one.
        if (id.equals("grapple") && active != null && active.kind == 3) {
            active.heartbeat = now(p);
            return 1;
        }
        if (!freeHands(p) || active != null)
            return 0;
        if (id.equals("punch") || id.equals("wallop")) {
            int kind = id.equals("wallop") ? 2 : 1;
            // The target only sets the end point. The Arm stores no target, so strike hits
            // whatever is near that point when it lands.
            LivingEntity target = ShowtimePower.aim(p, reach(p), 0.35);
            Vec3 end = target == null ? ray(p, reach(p)) : target.m_20191_().m_82399_();
            // Punch costs 12 with a 22-tick cooldown; wallop costs 40 with a 180-tick cooldown.
            if (!spend(p, id, kind == 2 ? 40 : 12, kind == 2 ? 180 : 22))
                return 0;
            ARMS.put(p.m_20148_(), new Arm(p, kind, end, null));
            sound(p, SoundEvents.f_12387_, kind == 2 ? 0.6f : 1.4f);
            sync(p);
            return 1;
        }
        if (id.equals("grapple")) {
            Vec3 impact = ray(p, trained(p, "mastery") ? 36 : 26);
            // Refused when the impact is within 2 blocks of the eye (squared distance 4), or when
            // a clip reaching 0.15 past it hits nothing, meaning the ray stopped in open air
            // rather than on a block.
            if (impact.m_82557_(p.m_146892_()) < 4 || p.m_9236_().m_45547_(new ClipContext(p.m_146892_(),
                    impact.m_82549_(p.m_20154_().m_82490_(0.15)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p))
                    .m_6662_() == HitResult.Type.MISS || !spend(p, id, 22, 0))
                return 0;
            ARMS.put(p.m_20148_(), new Arm(p, 3, impact, null));
            sound(p, SoundEvents.f_12387_, 1.4f);
            sync(p);
            return 1;
        }
        if (id.equals("wrap")) {
            LivingEntity target = ShowtimePower.aim(p, 16, 0.25);
            // Refused when the target is missing, bigger than the two size limits (3 and 4), or
            // already wrapped by any player's arm; spend runs only after these checks.
            if (target == null || target.m_20205_() > 3f || target.m_20206_() > 4f
                    || ARMS.values().stream().anyMatch(a -> a.kind == 4 && a.target == target)
                    || !spend(p, id, 32, 240))
                return 0;
            // Resistance starts at 0 for each new wrap; jumps and the other m_6144_ check add to
            // it in armTick and the jump handler.
            d.m_128405_("resist", 0);
            ARMS.put(p.m_20148_(), new Arm(p, 4, target.m_20191_().m_82399_(), target));
            sync(p);
            sound(p, SoundEvents.f_12388_, 0.7f);
            return 1;
        }
        return 0;
    }

    /**
     * Advances the player's arm once per tick from update. Ticks are counted from the Arm's start.
     */
    static void armTick(ServerPlayer p) {
        Arm arm = ARMS.get(p.m_20148_());
        if (arm == null)
            return;
        long age = now(p) - arm.start;
        // A punch or wallop ends early when its end point is more than 40 blocks (1600 squared)
        // from the eye or fails the level check.
        if (arm.kind <= 2
                && (p.m_146892_().m_82557_(arm.end) > 1600 || !p.m_9236_().m_46805_(BlockPos.m_274446_(arm.end)))) {
            endArm(p);
            return;
        }
        if (arm.kind <= 2) {
            // The hit lands at tick 8 for a punch or tick 24 for a wallop, and the arm ends at
            // tick 20 or 40.
            int delay = arm.kind == 2 ? 24 : 8;
            if (!arm.hit && age >= delay) {
                arm.hit = true;
                strike(arm);
            }
            if (age >= (arm.kind == 2 ? 40 : 20))
                endArm(p);
            return;
        }
        if (arm.kind == 3) {
            // The grapple holds while the heartbeat is under 5 ticks old, it is at most 120 ticks
            // old, the player fails the m_20159_ check, the end is within 40 blocks, and the
            // anchor block passes both level checks.
            if (now(p) - arm.heartbeat <= 4 && age <= 120 && !p.m_20159_()
                    && !(arm.end.m_82557_(p.m_146892_()) > 1600) && p.m_9236_().m_46805_(arm.anchor)
                    && !p.m_9236_().m_8055_(arm.anchor).m_60812_(p.m_9236_(), arm.anchor).m_83281_()) {
                // The pull runs from one block above the feet to the end point. It ends when the
                // line of sight is cut or the player is within 1.5 blocks (2.25 squared).
                Vec3 pull = arm.end.m_82546_(p.m_20182_().m_82520_(0, 1, 0));
                if (!ShowtimePower.clear(p, p.m_146892_(), arm.end.m_165921_(p.m_146892_(), 0.015))
                        || pull.m_82556_() < 2.25) {
                    endArm(p);
                    return;
                }
                if (age >= 6) {
                    // From tick 6 the pull strength is 0.14 per block of distance, capped at 1.25.
                    // Example: 5 blocks gives 0.7 and 10 blocks gives 1.25. It is blended into the
                    // current motion with a factor of 0.25.
                    pull = pull.m_82541_().m_82490_(Math.min(1.25, pull.m_82553_() * 0.14));
                    push(p, p.m_20184_().m_165921_(pull, 0.25));
                    p.f_19789_ = 0;
                }
                return;
            }
            endArm(p);
            return;
        }
        LivingEntity target = arm.target;
        // A wrap ends if the target is gone or invalid, more than 22 blocks away (484 squared),
        // out of sight, or held 60 ticks for a player or 100 for others.
        if (target == null || !ShowtimePower.target(p, target) || p.m_20280_(target) > 484
                || !ShowtimePower.clear(p, p.m_146892_(), target.m_146892_()) || age >= (target instanceof Player ? 60 : 100)) {
            endArm(p);
            return;
        }
        if (age >= 8) {
            // From tick 8, a held player passing the m_6144_ check adds 2 resistance per tick, and
            // each jump adds 24 in the jump handler. The wrap breaks at 70, for example after
            // three jumps (72).
            if (target instanceof Player player && player.m_6144_())
                data(p).m_128405_("resist", data(p).m_128451_("resist") + 2);
            if (data(p).m_128451_("resist") >= 70) {
                endArm(p);
                return;
            }
            // The effect is renewed every 5 ticks for 10 ticks, so it stays on for as long as the
            // wrap holds.
            if (age % 5 == 0)
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 3, false, false, true));
        }
    }

    /**
     * Builds the compact state sent to clients. morph_age is clamped to 0..12, and spring is the
     * ticks held plus 1, capped at 41.
     */
    static CompoundTag snapshot(ServerPlayer p) {
        CompoundTag d = data(p), out = new CompoundTag();
        out.m_128379_("active", ready(p));
        out.m_128405_("mode", mode(p));
        out.m_128405_("from_mode", d.m_128451_("from_mode"));
        out.m_128405_("morph_age", (int) Math.min(12, Math.max(0, now(p) - d.m_128454_("morph_at"))));
        out.m_128379_("brace", d.m_128454_("brace_until") > now(p));
        if (d.m_128441_("spring_start"))
            out.m_128405_("spring", (int) Math.min(40, now(p) - d.m_128454_("spring_start")) + 1);
        Arm arm = ARMS.get(p.m_20148_());
        if (arm != null) {
            out.m_128405_("arm", arm.kind);
            out.m_128405_("age", (int) (now(p) - arm.start));
            out.m_128405_("side", arm.side);
            // A wrap reports the target's live centre, so the drawn arm follows it; other kinds
            // report the fixed end.
            Vec3 point = arm.kind == 4 && arm.target != null ? arm.target.m_20191_().m_82399_() : arm.end;
            out.m_128347_("x", point.f_82479_);
            out.m_128347_("y", point.f_82480_);
            out.m_128347_("z", point.f_82481_);
            // The entity id is -1 when the arm holds no target, which covers punch, wallop and
            // grapple.
            out.m_128405_("target", arm.target == null ? -1 : arm.target.m_19879_());
        } else if (d.m_128454_("retract_until") > now(p)) {
            out.m_128405_("arm", 5);
            // Retract age counts up from 0 to 5 over the 6 ticks that endArm set.
            out.m_128405_("age", 6 - (int) (d.m_128454_("retract_until") - now(p)));
            out.m_128405_("side", d.m_128451_("retract_side"));
            out.m_128347_("x", d.m_128459_("rx"));
            out.m_128347_("y", d.m_128459_("ry"));
            out.m_128347_("z", d.m_128459_("rz"));
        }
        return out;
    }

    static void sync(ServerPlayer p) {
        CompoundTag current = snapshot(p);
        // An unchanged snapshot is still resent once 20 ticks have passed, so watchers that missed
        // a packet catch up.
        if (current.equals(LAST.get(p.m_20148_()))
                && now(p) - SYNC.getOrDefault(p.m_20148_(), 0L) < 20)
            return;
        LAST.put(p.m_20148_(), current.m_6426_());
        SYNC.put(p.m_20148_(), now(p));
        PlasticNetwork.state(p, current);
    }

    /**
     * The per-tick driver. The order matters: readiness and cleanup first, then held abilities,
     * mode upkeep, energy, the arm, modifiers and sync.
     */
    static void update(ServerPlayer p) {
        if (!p.getPersistentData().m_128441_(TAG) && holder(p) == null)
            return;
        CompoundTag d = data(p);
        if (!ready(p)) {
            // While an exit is pending, cleanup (and its room search) is retried only every 10th
            // tick rather than every tick.
            if (d.m_128471_("exit_pending") && p.f_19797_ % 10 != 0)
                return;
            cleanup(p);
            return;
        }
        setup(p);
        if (mode(p) == HUMAN && p.f_19797_ % 10 == 0 && fits(p, p.m_20182_(), HUMAN))
            remember(p);
        // The m_20159_ and m_5803_ states force the player back to human, with a search for room.
        if (p.m_20159_() || p.m_5803_()) {
            cancelActions(p);
            human(p, true);
        }
        if (d.m_128441_("spring_start") && now(p) > d.m_128454_("spring_until")) {
            // The fraction held reaches 1 at 30 ticks. The launch is (0.40 + 1.15h) along the flat
            // look direction and (0.55 + 0.90h) upward: a full charge gives 1.55 and 1.45, scaled
            // by 0.6 while brittle.
            float held = Math.min(1f, (now(p) - d.m_128454_("spring_start")) / 30f);
            d.m_128473_("spring_start");
            d.m_128473_("spring_until");
            p.m_6210_();
            if (p.m_20096_() && !p.m_6144_()) {
                Vec3 horizontal = p.m_20154_().m_82542_(1, 0, 1);
                // Looking straight up or down leaves no flat direction, so +Z is used instead of
                // normalising a near-zero vector.
                if (horizontal.m_82556_() < 1.0E-6)
                    horizontal = new Vec3(0, 0, 1);
                double weak = d.m_128454_("brittle_until") > now(p) ? 0.6 : 1.0;
                push(p, horizontal.m_82541_().m_82490_((0.40 + held * 1.15) * weak).m_82520_(0, (0.55 + held * 0.90) * weak, 0));
                sound(p, SoundEvents.f_12312_, 1.4f);
            }
            // The 120-tick cooldown applies whether or not the launch happened.
            ShowtimePower.cooldown(p, d, "spring", 120);
            sync(p);
        }
        if (d.m_128441_("brace_start") && d.m_128454_("brace_until") <= now(p)) {
            d.m_128473_("brace_start");
            d.m_128473_("brace_until");
            sync(p);
        }
        // eyeHeight changes with charge time, so m_6210_ is re-run every 4 ticks during a charge.
        if (d.m_128441_("spring_start") && p.f_19797_ % 4 == 0)
            p.m_6210_();
        int mode = mode(p);
        // While a grapple holds the player, the connection's floating state is reset.
        if (ARMS.containsKey(p.m_20148_()) && ARMS.get(p.m_20148_()).kind == 3
                && p.f_8906_ instanceof ConnectionFloatingAccessor floating) {
            floating.skipzSetFloating(false);
            floating.skipzSetFloatingTicks(0);
        }
        // The glider turns back into a human once gliding conditions or the m_21255_ check fail.
        if (mode == GLIDER && (!canGlide(p) || !p.m_21255_()))
            human(p, true);
        // A rolling ball rams when the m_165924_ value is above 0.28, checked every 4th tick. The
        // cooldown is checked before searching for entities, and spend checks it again.
        if (mode == BALL && p.m_20184_().m_165924_() > 0.28 && p.f_19797_ % 4 == 0
                && data(p).m_128454_("cd_ram") <= now(p)) {
            LivingEntity hit = ShowtimePower.nearby(p, 1.35).stream().filter(e -> ShowtimePower.clear(
                    p, p.m_20191_().m_82399_(), e.m_20191_().m_82399_())).findFirst().orElse(null);
            if (hit != null && spend(p, "ram", 8, 20)) {
                // Ram damage is 4 to players and 16 to others, with 0.75 knockback; it costs 8
                // energy with a 20-tick cooldown.
                hit.m_6469_(p.m_269291_().m_269075_(p), hit instanceof Player ? 4 : 16);
                hit.m_147240_(0.75, p.m_20185_() - hit.m_20185_(), p.m_20189_() - hit.m_20189_());
                PlasticNetwork.effect(p, 0, hit.m_20191_().m_82399_(), hit.m_20182_(), 12);
            }
        }
        if (mode == SNAKE && p.m_20069_() && p.f_19797_ % 10 == 0)
            p.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 15, 0, false, false, false));
        if ((mode == PERISCOPE && d.m_128454_("periscope_until") <= now(p))
                || (mode == GIANT && d.m_128454_("giant_until") <= now(p)))
            human(p, true);
        if (p.f_19797_ % 20 == 0) {
            // Every 20 ticks, GIANT drains 6 and GLIDER drains 3, and hitting 0 forces human.
            // Other modes gain 9 (mastery) or 7 only with no arm, charge or brace and after
            // quiet_at has passed.
            int upkeep = mode == GIANT ? 6 : mode == GLIDER ? 3 : 0;
            if (upkeep > 0) {
                bar(p).add(-upkeep);
                if (bar(p).get() <= 0)
                    human(p, true);
            } else if (!ARMS.containsKey(p.m_20148_()) && !d.m_128441_("spring_start")
                    && d.m_128454_("brace_until") <= now(p) && d.m_128454_("quiet_at") <= now(p))
                bar(p).add(trained(p, "mastery") ? 9 : 7);
        }
        // moved_at lets the target handler tell that a prop has stood still for over 30 ticks.
        if (p.m_20184_().m_165925_() > 1.0E-3)
            d.m_128356_("moved_at", now(p));
        armTick(p);
        modifiers(p, true);
        if (p.f_19797_ % 4 == 0)
            sync(p);
    }

    /**
     * Unlike endArm, this drops the arm with no retract animation. A held grapple or a spring
     * charge still gets its cooldown, but the spring doesn't launch.
     */
    static void cancelActions(ServerPlayer p) {
        boolean spring = data(p).m_128441_("spring_start");
        Arm arm = ARMS.remove(p.m_20148_());
        CompoundTag d = data(p);
        if (arm != null && arm.kind == 3)
            ShowtimePower.cooldown(p, d, "grapple", 40);
        if (spring)
            ShowtimePower.cooldown(p, d, "spring", 120);
        for (String key : List.of("retract_until", "spring_start", "spring_until", "brace_start", "brace_until",
                "periscope_until", "giant_until", "resist"))
            d.m_128473_(key);
        // Re-run after spring_start is removed so the eye height goes back to full.
        if (spring)
            p.m_6210_();
    }

    /**
     * Tears the power down: unregisters, cancels actions, unfolds with a search and removes
     * modifiers. A final snapshot goes out if the player was live or is still not human, and the
     * sync caches are then dropped so the next sync always sends.
     */
    public static void cleanup(ServerPlayer p) {
        boolean was = LIVE.remove(p.m_20148_()) != null;
        cancelActions(p);
        human(p, true);
        modifiers(p, false);
        if (was || mode(p) != HUMAN)
            PlasticNetwork.state(p, snapshot(p));
        LAST.remove(p.m_20148_());
        SYNC.remove(p.m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only at the end phase and only for server players.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer p)
            update(p);
    }

    @SubscribeEvent
    public static void size(EntityEvent.Size event) {
        // Shapes take their own box and eye height. Human players change only the eye, and only
        // below 1.6, which happens during a spring charge.
        if (event.getEntity() instanceof Player p && mode(p) != HUMAN) {
            event.setNewSize(dimensions(mode(p)), false);
            event.setNewEyeHeight(eyeHeight(p));
        } else if (event.getEntity() instanceof Player p && eyeHeight(p) < 1.6f)
            event.setNewEyeHeight(eyeHeight(p));
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && ready(p)) {
            // Ready players take no fall damage in any mode.
            event.setCanceled(true);
            if (mode(p) == BALL && event.getDistance() > 2 && !p.m_6144_()) {
                Vec3 v = p.m_20184_();
                // Ball bounce height is 0.45 + 0.12 * sqrt(distance), capped at 1.25. Example: a
                // 9-block fall gives 0.81.
                push(p, new Vec3(v.f_82479_, Math.min(1.25, 0.45 + Math.sqrt(event.getDistance()) * 0.12), v.f_82481_));
                PlasticNetwork.effect(p, 2, p.m_20182_(), p.m_20182_(), 14);
            }
        }
    }

    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // A ball jumps 0.28 higher than usual.
            if (ready(p) && mode(p) == BALL)
                push(p, p.m_20184_().m_82520_(0, 0.28, 0));
            // Any wrap holding the jumping player gains 24 resistance, which counts toward the 70
            // that breaks it in armTick.
            for (Arm arm : ARMS.values())
                if (arm.kind == 4 && arm.target == p)
                    data(arm.owner).m_128405_("resist", data(arm.owner).m_128451_("resist") + 24);
        }
    }

    @SubscribeEvent
    public static void attack(LivingAttackEvent event) {
        // Ready players ignore this one damage type entirely.
        if (event.getEntity() instanceof ServerPlayer p && ready(p) && event.getSource().m_276093_(DamageTypes.f_268722_))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        // Sources with the tag checked first are left unchanged.
        if (!(event.getEntity() instanceof ServerPlayer p) || !ready(p) || event.getSource().m_269533_(DamageTypeTags.f_268738_))
            return;
        DamageSource source = event.getSource();
        CompoundTag d = data(p);
        if (source.m_276093_(DamageTypes.f_268444_) || source.m_269533_(DamageTypeTags.f_268745_)) {
            // Two damage kinds hurt more (x1.5 or x1.3). They also make the player brittle for 80
            // ticks, which shortens reach and weakens the spring, and drain 8 energy.
            event.setAmount(event.getAmount() * (source.m_276093_(DamageTypes.f_268444_) ? 1.5f : 1.3f));
            d.m_128356_("brittle_until", now(p) + 80);
            if (bar(p) != null)
                bar(p).add(-8);
        } else if (!source.m_276093_(DamageTypes.f_268515_) && !source.m_276093_(DamageTypes.f_268530_)
                && !source.m_276093_(DamageTypes.f_268493_) && !source.m_276093_(DamageTypes.f_268679_)) {
            // Other damage, except the four excluded types, is cut to 45%, or 15% while bracing.
            // Example: 10 becomes 4.5 or 1.5.
            event.setAmount(event.getAmount() * (d.m_128454_("brace_until") > now(p) ? 0.15f : 0.45f));
            PlasticNetwork.effect(p, 2, p.m_20182_().m_82520_(0, 1, 0), p.m_20182_(), 10);
        }
        // Being hurt pauses regeneration for 50 ticks in every case handled here.
        d.m_128356_("quiet_at", now(p) + 50);
    }

    @SubscribeEvent
    public static void projectile(ProjectileImpactEvent event) {
        // Only arrows hitting a ready, bracing player are reflected, and only when their shooter
        // is a valid target.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit) || !(hit.m_82443_() instanceof ServerPlayer p)
                || !ready(p) || data(p).m_128454_("brace_until") <= now(p)
                || !(event.getProjectile() instanceof AbstractArrow arrow))
            return;
        if (!(arrow.m_19749_() instanceof LivingEntity source) || !ShowtimePower.target(p, source))
            return;
        event.setCanceled(true);
        int bounce = arrow.getPersistentData().m_128451_("sbs_plastic_bounce");
        // The bounce count lives on the arrow, so it reflects at most twice and is removed on the
        // third hit.
        if (bounce >= 2) {
            arrow.m_146870_();
            return;
        }
        arrow.getPersistentData().m_128405_("sbs_plastic_bounce", bounce + 1);
        // The arrow comes back at 85% speed with the player as its new shooter, can't be picked
        // up, and is nudged 0.12 along its new path so it starts clear of the player.
        Vec3 motion = arrow.m_20184_().m_82490_(-1);
        arrow.m_5602_(p);
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        arrow.m_20256_(motion.m_82490_(0.85));
        if (motion.m_82556_() > 1.0E-2)
            arrow.m_146884_(arrow.m_20182_().m_82549_(motion.m_82541_().m_82490_(0.12)));
        arrow.f_19812_ = true;
        arrow.f_19864_ = true;
        sound(p, SoundEvents.f_12384_, 1.8f);
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        // A mob with no current target won't pick a ready CHAIR or TABLE player who is over 4
        // blocks away (16 squared), has been still for over 30 ticks and isn't what the mob's
        // m_21188_ returns.
        if (event.getEntity() instanceof Mob mob && event.getNewTarget() instanceof ServerPlayer p && ready(p)
                && (mode(p) == CHAIR || mode(p) == TABLE) && mob.m_5448_() == null
                && event.getEntity().m_20280_(p) > 16 && now(p) - data(p).m_128454_("moved_at") > 30
                && event.getEntity().m_21188_() != p)
            event.setNewTarget(null);
    }

    @SubscribeEvent
    public static void melee(AttackEntityEvent event) {
        // Melee is blocked for modes FLAT through TABLE, GLIDER included; PERISCOPE and GIANT can
        // still attack.
        if (event.getEntity() instanceof ServerPlayer p && ready(p) && mode(p) > HUMAN && mode(p) <= TABLE)
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void use(LivingEntityUseItemEvent.Start event) {
        // Item use is blocked in the same range, except in GLIDER.
        if (event.getEntity() instanceof ServerPlayer p && ready(p) && mode(p) > HUMAN && mode(p) <= TABLE
                && mode(p) != GLIDER)
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout, dimension change and death all clean up only players that have the tag.
        if (event.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG))
            cleanup(p);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG))
            cleanup(p);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG))
            cleanup(p);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // On login, old actions are cleared and the player is unfolded, with a search for room,
        // before any tick runs.
        if (event.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) {
            cancelActions(p);
            human(p, true);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!event.getOriginal().getPersistentData().m_128441_(TAG))
            return;
        // The new body inherits the tag without transient timers and flags and always starts as
        // HUMAN. Cooldowns, brittle_until, the safe spot and "initialized" are kept.
        CompoundTag copy = event.getOriginal().getPersistentData().m_128469_(TAG).m_6426_();
        for (String key : List.of("spring_start", "spring_until", "brace_start", "brace_until", "periscope_until",
                "giant_until", "stats_applied", "exit_pending", "resist"))
            copy.m_128473_(key);
        copy.m_128405_("mode", HUMAN);
        copy.m_128405_("from_mode", HUMAN);
        event.getEntity().getPersistentData().m_128365_(TAG, copy);
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking event) {
        // A player starting to watch a tagged player gets that player's current snapshot straight
        // away.
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer player
                && player.getPersistentData().m_128441_(TAG))
            PlasticNetwork.to(viewer, player, snapshot(player));
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Loops over a copy of the values, since cleanup removes each player from LIVE during the
        // loop.
        for (ServerPlayer p : List.copyOf(LIVE.values()))
            cleanup(p);
        ARMS.clear();
        LIVE.clear();
        LAST.clear();
        SYNC.clear();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // The bare command prints the list of abilities; each subcommand passes its id to cast and
        // returns cast's result.
        var root = Commands.m_82127_("plasticman").executes(context -> {
            ShowtimePower.tell(context.getSource().m_81375_(),
                    "Plastic Man: punch (hold), wallop, grapple (hold), spring (hold/release), flat, ball, snake, glider, wrap, brace (hold), prop, periscope, giant, reset. Train and bind in Palladium.");
            return 1;
        });
        for (String id : List.of("punch", "wallop", "grapple", "spring", "flat", "ball", "snake", "glider", "wrap",
                "brace", "prop", "periscope", "giant", "reset"))
            root.then(Commands.m_82127_(id)
                    .executes(context -> cast(context.getSource().m_81375_(), id)));
        event.getDispatcher().register(root);
    }
}
