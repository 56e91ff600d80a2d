/*
 * Runs a chaos-magic spell set for players who hold the scarlet_witch power. The /scarletwitch
 * command sends named spells to cast, which checks readiness and training, spends from a "chaos"
 * energy bar, records cooldowns, and creates in-memory state: grips, hexes, bolts, thrown targets,
 * mind intrusions and charges. The server tick advances bolts, grips, hexes, minds and thrown
 * targets. Each player tick handles flight, barrier upkeep, grounding, charge detonation and
 * passive regeneration. Damage, login, logout, dimension change, death, respawn cloning and server
 * stop end or clear this shared static state, and sync pushes a per-player snapshot to clients
 * through ScarletNetwork.
 */
package net.milator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class ScarletService {
    /**
     * Identifies the power whose holder, training paths and energy bar every helper below reads.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "scarlet_witch");
    /**
     * Key of the per-player persistent-data compound. It also prefixes the resist timestamps
     * written onto targets, such as "sbs_scarlet_grip_resist".
     */
    static final String TAG = "sbs_scarlet";
    /**
     * Spell names accepted by cast and registered as subcommands. cast handles "dismiss" before it
     * checks membership or training.
     */
    public static final List<String> ACTIONS = List.of("bolt", "grasp", "barrier", "intrusion", "rewrite", "hex", "reckoning", "ground", "dismiss");

    /**
     * Keyed by caster UUID, so each caster holds at most one grip. cast also refuses a target that
     * any grip already holds.
     */
    static final Map<UUID, Grip> GRIPS = new HashMap<>();
    /**
     * Keyed by owner UUID and iterated in insertion order by runeBlocked, tickHex and the overlap
     * check in cast.
     */
    static final Map<UUID, Hex> HEXES = new LinkedHashMap<>();
    /**
     * Live bolts of all owners; cast allows at most four per owner.
     */
    static final List<Bolt> BOLTS = new ArrayList<>();
    /**
     * Targets flung by a forward release. They are watched until they collide or their deadline
     * passes.
     */
    static final List<Thrown> THROWN = new ArrayList<>();
    /**
     * Keyed by target UUID, not owner, so a target carries at most one intrusion while one caster
     * may drive several.
     */
    static final Map<UUID, Mind> MINDS = new HashMap<>();
    /**
     * At most one pending Reckoning per caster. While one exists, cast refuses every other spell
     * except dismiss and the toggles.
     */
    static final Map<UUID, Charge> CHARGES = new HashMap<>();

    /**
     * A lift lasts 70 ticks on players and 180 on other entities. resistance counts the victim's
     * sneaking ticks and is checked in grip.
     */
    static final class Grip {
        final ServerPlayer owner;
        final LivingEntity target;
        final long until;
        int resistance;
        Grip(ServerPlayer owner, LivingEntity target) { this.owner = owner; this.target = target; this.until = now(owner) + (target instanceof Player ? 70 : 180); }
    }

    /**
     * A cast Hex zone. Its runes are the four entities whose removal collapses it.
     */
    static final class Hex {
        final ServerPlayer owner;
        final Vec3 center;
        final long born;
        final long until;
        final List<ScarletRuneEntity> runes = new ArrayList<>();
        Hex(ServerPlayer owner, Vec3 center) {
            this.owner = owner;
            this.center = center;
            this.born = now(owner);
            // Lasts 300 ticks, or 400 ticks with witchcraft training.
            this.until = born + (trained(owner, "witchcraft") ? 400 : 300);
        }
        /**
         * Grows 0.6 blocks per tick from birth and caps at 12. For example, 10 ticks gives a
         * radius of 6, and full size arrives at tick 20. That is also when runeBlocked starts
         * applying.
         */
        double radius() { return Math.min(12.0, Math.max(0.0, (now(owner) - born) * 0.6)); }
    }

    /**
     * A bolt advances by velocity once per server tick. step counts age and retires the bolt after
     * 24 steps.
     */
    static final class Bolt {
        final ServerPlayer owner;
        Vec3 at;
        Vec3 velocity;
        int age;
        Bolt(ServerPlayer owner, Vec3 at, Vec3 velocity) { this.owner = owner; this.at = at; this.velocity = velocity; }
    }

    /**
     * until is the tick after which a collision no longer deals impact damage.
     */
    record Thrown(ServerPlayer owner, LivingEntity target, long until) {}

    /**
     * An intrusion lasts 100 ticks on players and 160 on others. previous stores what
     * mob.m_5448_() returned at the start, so endMind can hand it back. selected is the entity
     * this intrusion last assigned.
     */
    static final class Mind {
        final ServerPlayer owner;
        final LivingEntity target;
        final long until;
        final LivingEntity previous;
        LivingEntity selected;
        int resistance;
        Mind(ServerPlayer owner, LivingEntity target) { this.owner = owner; this.target = target; this.previous = target instanceof Mob mob ? mob.m_5448_() : null; this.until = now(owner) + (target instanceof Player ? 100 : 160); }
    }

    /**
     * A Reckoning in progress: the gathering point and the tick at which update detonates it (40
     * ticks after casting).
     */
    record Charge(ServerPlayer owner, Vec3 center, long until) {}

    static CompoundTag data(ServerPlayer player) { return ShowtimePower.data(player, TAG); }
    static long now(ServerPlayer player) { return ShowtimePower.now(player); }
    static IPowerHolder holder(ServerPlayer player) { return ShowtimePower.holder(player, POWER); }
    static boolean trained(ServerPlayer player, String path) { return ShowtimePower.trained(player, POWER, path); }
    /**
     * Readiness also requires the state reported by BeastBoyService, AnimalChannelService and
     * ClayfaceService to pass these checks. Every tick handler ends its state when this turns
     * false.
     */
    static boolean ready(ServerPlayer player) { return ShowtimePower.ready(player, POWER) && BeastBoyService.form(player).m_128456_() && AnimalChannelService.form(player).m_128456_() && ClayfaceService.form(player) <= 1; }
    /**
     * Null when the player has no holder for this power. Callers that use the result directly rely
     * on setup or earlier checks having run.
     */
    static EnergyBar bar(ServerPlayer player) { IPowerHolder h = holder(player); return h == null ? null : (EnergyBar) h.getEnergyBars().get("chaos"); }

    /**
     * Runs on every cast and player tick. The maximum is re-applied each time (180, or 240 with
     * reservoir). The bar is filled to 180 only once, guarded by the "initialized" flag, so later
     * calls never refill it.
     */
    static void setup(ServerPlayer player) {
        EnergyBar bar = bar(player);
        if (bar == null) return;
        int max = trained(player, "reservoir") ? 240 : 180;
        bar.setOverriddenMaxValue(max); bar.setMax(max);
        if (!data(player).m_128471_("initialized")) { bar.set(180); data(player).m_128379_("initialized", true); }
    }
    static void tell(ServerPlayer player, String text) { ShowtimePower.tell(player, text); }

    /**
     * A target must pass the shared targeting rule and must not be controlled by Starro. A player
     * target must also not be locked, projecting or in an active statue state.
     */
    static boolean eligible(ServerPlayer player, LivingEntity target) {
        return ShowtimePower.target(player, target) && !StarroService.controlled(target) && (!(target instanceof ServerPlayer other) ||
                (!ManchesterService.locked(other) && !NegativeManService.projecting(other) && !StatueService.active(other)));
    }

    /**
     * Bosses, and bodies over 2.8 wide or at or above the 180 threshold, count as massive.
     * controlTarget rejects them, and bolt, rewrite and detonate skip knockback or use a weaker
     * amplifier on them.
     */
    static boolean massive(LivingEntity target) {
        return target instanceof EnderDragon || target instanceof WitherBoss ||
                target instanceof TrigonEntity || target.m_20205_() > 2.8 || target.m_21233_() >= 180f;
    }

    /**
     * Beyond eligibility, the target must pass both entity checks, must not be massive, and its
     * per-kind resist timestamp must have passed. release sets that timestamp 140 ticks ahead for
     * "grip", and endMind sets it 200 ticks ahead for "mind".
     */
    static boolean controlTarget(ServerPlayer player, LivingEntity target, String kind) {
        return eligible(player, target) && !target.m_20159_() && !target.m_20160_() && !massive(target) &&
                target.getPersistentData().m_128454_(TAG + "_" + kind + "_resist") <= now(player);
    }

    /**
     * Sends one visual effect of the given kind from start to end, lasting ticks, tagged with the
     * caster's UUID.
     */
    static void fx(ServerPlayer player, int kind, Vec3 start, Vec3 end, int ticks) {
        ScarletNetwork.effect(player, new ScarletNetwork.Fx(player.m_20148_(), kind, start, end, ticks));
    }

    static void sound(ServerPlayer player, SoundEvent sound, float pitch) {
        player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, .65f, pitch);
    }

    /**
     * setup runs first so the maximum and the first fill are current before the cost check. The
     * message tells a short bar apart from a pending cooldown. For example, a bar of 12 pays a
     * cost of 10, while a bar of 8 fails with the "settle" message.
     */
    static boolean spend(ServerPlayer player, String power, int cost, int cooldown) {
        setup(player);
        EnergyBar bar = bar(player);
        if (bar == null || bar.get() < cost || data(player).m_128454_("cd_" + power) > now(player)) {
            tell(player, bar == null || bar.get() < cost ? "Your chaos magic needs time to settle." : "That spell is still recovering.");
            return false;
        }
        bar.add(-cost);
        ShowtimePower.cooldown(player, data(player), power, cooldown);
        // A successful spend marks the caster as casting for 14 ticks for the snapshot, and
        // cancels any grounding in progress.
        data(player).m_128356_("cast_until", now(player) + 14); data(player).m_128473_("ground_until");
        return true;
    }

    /**
     * Upkeep payment with no message and no cooldown. Callers end the sustained spell when it
     * returns false.
     */
    static boolean pay(ServerPlayer player, int cost) {
        EnergyBar bar = bar(player);
        if (bar == null || bar.get() < cost) return false;
        bar.add(-cost); return true;
    }

    /**
     * Called with true on every ready tick and false from cleanup. Flight stays on only with
     * flight training and a non-empty chaos bar, so draining the bar turns it off on the next
     * tick.
     */
    static void flight(ServerPlayer player, boolean enable) {
        boolean on = enable && trained(player, "flight") && bar(player) != null && bar(player).get() > 0;
        for (String id : List.of("flight_speed", "levitation_speed")) {
            Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation("palladium", id));
            AttributeInstance inst = attr == null ? null : player.m_21051_(attr);
            if (inst == null) continue;
            // Stable per-attribute id so the modifier can be found and replaced later
            UUID uuid = UUID.nameUUIDFromBytes(("sbs:scarlet_witch/" + id).getBytes(StandardCharsets.UTF_8));
            double amount = on ? (id.equals("flight_speed") ? .95 : .24) : 0;
            AttributeModifier existing = inst.m_22111_(uuid);
            // Skips the modifier when it already holds the wanted amount, so the attribute is not
            // rebuilt every tick.
            if (existing != null && existing.m_22218_() == amount) continue;
            // The old modifier is always removed first. A new one is added only for a non-zero
            // amount, which leaves no modifier when flight is off.
            inst.m_22120_(uuid);
            if (amount != 0) inst.m_22118_(new AttributeModifier(uuid, "Scarlet levitation", amount, AttributeModifier.Operation.ADDITION));
        }
        // Only when no other flight source remains is an active flight type forced to NONE. The
        // player also gets a 60-tick effect as they drop.
        if (!on && FlightHandler.getAvailableFlightType(player) == FlightHandler.FlightType.NONE) {
            FlightHandler h = ((PalladiumPlayerExtension) player).palladium$getFlightHandler();
            if (h.getFlightType().isNotNull()) { h.setFlightType(FlightHandler.FlightType.NONE); player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 60, 0, false, false)); }
        }
    }

    /**
     * Returns the first block hit along the look direction within range, or the ray's end point
     * when nothing is hit.
     */
    static Vec3 aim(ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        return player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
    }

    /**
     * Nothing happens unless the target is eligible and the path from the caster's eye to the
     * target's center is clear. Player targets take playerAmount instead of amount.
     */
    static void hurt(ServerPlayer player, LivingEntity target, float amount, float playerAmount) {
        if (!eligible(player, target) || !ShowtimePower.clear(player, player.m_146892_(), ShowtimePower.center(target))) return;
        target.m_6469_(player.m_269291_().m_269104_(player, player), target instanceof Player ? playerAmount : amount);
    }

    /**
     * Returns the command result: 1 when something happened and 0 when refused.
     */
    public static int cast(ServerPlayer player, String power) {
        // Dismiss comes before the readiness and training checks, so a caster who is no longer
        // ready can still clear their spells.
        if (power.equals("dismiss")) { cleanup(player); return 1; }
        setup(player);
        if (!ACTIONS.contains(power) || !ready(player) || !trained(player, power)) return 0;
        CompoundTag data = data(player);
        // These four lines let a second cast of an active spell end it for free. This happens
        // before the Reckoning check and before any spend.
        if (power.equals("barrier") && data.m_128471_("barrier")) { data.m_128473_("barrier"); sync(player); return 1; }
        if (power.equals("hex") && HEXES.containsKey(player.m_20148_())) { closeHex(player); return 1; }
        if (power.equals("grasp") && GRIPS.containsKey(player.m_20148_())) { release(player, !player.m_6144_()); return 1; }
        if (power.equals("ground") && data.m_128454_("ground_until") > now(player)) { data.m_128473_("ground_until"); sync(player); return 1; }
        // A pending Reckoning blocks all new spells until it detonates, slips or is dismissed.
        if (CHARGES.containsKey(player.m_20148_())) { tell(player, "Finish the spell, or Dismiss to let it go."); return 0; }
        switch (power) {
            case "bolt" -> {
                if (!spend(player, power, 10, 13)) return 0;
                // Alternates hands every 13 ticks: ticks 0 to 12 give 1, and ticks 13 to 25 give
                // -1.
                Vec3 origin = PowerplexService.hand(player, (player.f_19797_ / 13) % 2 == 0 ? 1 : -1);
                // Aims from the hand toward the block under the crosshair at 1.85 blocks per tick.
                // Over the 24-step lifetime in step, that is about 44 blocks.
                Vec3 velocity = aim(player, 40).m_82546_(origin).m_82541_().m_82490_(1.85);
                if (BOLTS.stream().filter(bolt -> bolt.owner == player).count() < 4) BOLTS.add(new Bolt(player, origin, velocity));
                fx(player, 0, origin, origin.m_82549_(velocity.m_82490_(.15)), 14); sound(player, SoundEvents.f_11862_, 1.35f);
            }
            case "grasp" -> {
                LivingEntity target = ShowtimePower.aim(player, 28, .28);
                if (target == null || !eligible(player, target)) return 0;
                if (!controlTarget(player, target, "grip")) { tell(player, "That mind or body cannot be lifted. Use Chaos Bolts or Unravel instead."); return 0; }
                // The duplicate-target check runs before spend, so a refusal costs nothing.
                if (GRIPS.values().stream().anyMatch(grip -> grip.target == target) || !spend(player, power, 18, 24)) return 0;
                GRIPS.put(player.m_20148_(), new Grip(player, target));
                if (target instanceof ServerPlayer victim) tell(victim, "Scarlet magic holds you. Hold Sneak to break free.");
                sound(player, SoundEvents.f_11739_, .7f);
            }
            case "barrier" -> { if (!spend(player, power, 14, 30)) return 0; data.m_128379_("barrier", true); sound(player, SoundEvents.f_276532_, .7f); }
            case "intrusion" -> {
                LivingEntity target = ShowtimePower.aim(player, 24, .3);
                // Checks run before spend, so a refused intrusion costs no chaos. The MINDS key is
                // the target, so a second caster cannot stack on the same victim.
                if (target == null || !controlTarget(player, target, "mind") || MINDS.containsKey(target.m_20148_()) || !spend(player, power, 28, 240)) return 0;
                MINDS.put(target.m_20148_(), new Mind(player, target));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20, 0, false, false, true));
                fx(player, 8, ShowtimePower.center(target), player.m_146892_(), 40);
                if (target instanceof ServerPlayer victim) { tell(victim, "Something is in your head. Sneak to ground yourself; damage breaks the nightmare."); ScarletNetwork.to(victim, new ScarletNetwork.Fx(player.m_20148_(), 9, victim.m_20182_(), victim.m_20182_(), 100)); }
                sound(player, SoundEvents.f_11689_.m_203334_(), .65f);
            }
            case "rewrite" -> {
                if (!spend(player, power, 32, 160)) return 0;
                // Rewrite first clears hostile projectiles within 8 blocks and then strikes the
                // aimed target, if any. The cost is paid even when no target is found.
                unweave(player, 8);
                LivingEntity target = ShowtimePower.aim(player, 26, .3);
                if (target != null && eligible(player, target)) { hurt(player, target, 24, 10); target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, massive(target) ? 0 : 2, false, false, true)); fx(player, 5, ShowtimePower.center(target), ShowtimePower.center(target).m_82520_(0, 1, 0), 32); }
                fx(player, 5, ShowtimePower.center(player), aim(player, 8), 30); sound(player, SoundEvents.f_12377_.m_203334_(), 1.2f);
            }
            case "hex" -> {
                Vec3 point = aim(player, 20);
                // 441 is 21 squared, so the point must lie within 21 blocks. Its block must also
                // be loaded and inside the world border.
                if (player.m_20238_(point) > 441 || !player.m_9236_().m_46805_(BlockPos.m_274446_(point)) || !player.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(point))) return 0;
                // 576 is 24 squared. Two hexes in the same level need centers at least 24 blocks
                // apart, so their 12-block areas never overlap.
                for (Hex hex : HEXES.values()) if (hex.owner.m_9236_() == player.m_9236_() && hex.center.m_82557_(point) < 576) { tell(player, "Another Hex already claims this ground."); return 0; }
                if (!spend(player, power, 60, 700)) return 0;
                Hex hex = new Hex(player, point.m_82520_(0, .1, 0)); HEXES.put(player.m_20148_(), hex);
                // Places four runes at 90-degree steps, 10 blocks out and 3 up. For example, i = 1
                // gives an offset of about (0, 3, 10).
                for (int i = 0; i < 4; i++) {
                    ScarletRuneEntity rune = SidewaysMod.SCARLET_RUNE.get().m_20615_(player.m_9236_());
                    rune.bind(player, i, hex.center.m_82520_(Math.cos(i * Math.PI / 2) * 10, 3, Math.sin(i * Math.PI / 2) * 10));
                    if (player.m_284548_().m_7967_(rune)) hex.runes.add(rune);
                }
                // If any rune failed to spawn, closeHex discards the ones that did, and the 60
                // chaos is refunded. The cooldown set by spend stays.
                if (hex.runes.size() != 4) { closeHex(player); bar(player).add(60); return 0; }
                fx(player, 6, hex.center, hex.center, 32); sound(player, SoundEvents.f_11736_, .6f);
            }
            case "reckoning" -> {
                if (!spend(player, power, 90, 900)) return 0;
                // Reckoning drops any held target and the barrier, so the caster sustains nothing
                // else while gathering.
                release(player, false); data.m_128473_("barrier"); Vec3 spot = ShowtimePower.center(player);
                CHARGES.put(player.m_20148_(), new Charge(player, spot, now(player) + 40)); fx(player, 7, spot, spot, 40); sound(player, SoundEvents.f_12376_, .5f);
            }
            case "ground" -> {
                // Grounding records the start position. update cancels it if the player moves, and
                // restores chaos once the 80 ticks pass.
                if (!player.m_20096_() || player.m_20159_()) return 0;
                data.m_128356_("ground_until", now(player) + 80); data.m_128347_("gx", player.m_20185_()); data.m_128347_("gy", player.m_20186_()); data.m_128347_("gz", player.m_20189_());
                release(player, false); data.m_128473_("barrier"); sound(player, SoundEvents.f_276532_, .9f);
            }
            default -> { return 0; }
        }
        sync(player); return 1;
    }

    /**
     * forward throws the held target. Otherwise the target is set down with its motion cut to 20%.
     * Either way it cannot be re-gripped for 140 ticks.
     */
    static void release(ServerPlayer player, boolean forward) {
        Grip grip = GRIPS.remove(player.m_20148_());
        if (grip == null) return;
        LivingEntity target = grip.target; target.f_19789_ = 0;
        target.getPersistentData().m_128356_(TAG + "_grip_resist", now(player) + 140);
        if (forward && eligible(player, target) && ShowtimePower.clear(player, player.m_146892_(), ShowtimePower.center(target))) {
            // Throw speed along the look direction is 0.95 for players and 1.45 for others, plus
            // 0.2 upward. The throw is tracked for 24 ticks so a collision deals impact damage.
            Vec3 velocity = player.m_20154_().m_82490_(target instanceof Player ? .95 : 1.45).m_82520_(0, .2, 0);
            target.m_20256_(velocity); target.f_19864_ = true;
            THROWN.add(new Thrown(player, target, now(player) + 24));
            fx(player, 4, ShowtimePower.center(target), ShowtimePower.center(target).m_82549_(velocity.m_82490_(2)), 18); sound(player, SoundEvents.f_12317_, .65f);
        } else {
            target.m_20256_(target.m_20184_().m_82490_(.2));
            if (target instanceof ServerPlayer victim) victim.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 50, 0, false, false));
        }
        sync(player);
    }

    /**
     * Runs once per server tick for each grip. Any failed condition releases the target without a
     * throw.
     */
    static void grip(Grip state) {
        ServerPlayer player = state.owner; LivingEntity target = state.target;
        // 1024 is 32 squared, so the hold breaks beyond 32 blocks or when line of sight is lost.
        if (!ready(player) || !eligible(player, target) || target.m_20159_() || target.m_20160_() || now(player) >= state.until ||
                player.m_20280_(target) > 1024 || !ShowtimePower.clear(player, player.m_146892_(), ShowtimePower.center(target))) { release(player, false); return; }
        // Sneaking players build up resistance; it decays while they don't
        if (target instanceof ServerPlayer victim && victim.m_6144_()) state.resistance++; else state.resistance = Math.max(0, state.resistance - 1);
        // Resistance breaks the hold at 24, which needs 24 more sneaking ticks than idle ones.
        // Upkeep costs 2 chaos every 10 of the owner's ticks.
        if (state.resistance >= 24 || (player.f_19797_ % 10 == 0 && !pay(player, 2))) { release(player, false); return; }
        Vec3 eye = player.m_146892_();
        // The hold point is 7 blocks along the look direction, lowered by half the target's height
        // and raised by 0.4.
        Vec3 point = eye.m_82549_(player.m_20154_().m_82490_(7)).m_82520_(0, -target.m_20206_() * .5 + .4, 0);
        BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(eye, point.m_82520_(0, target.m_20206_() * .5, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // When a block is in the way, the hold point is pulled back from the hit by half the
        // target's width plus 0.6, so the body does not end up inside the block.
        if (block.m_6662_() != HitResult.Type.MISS) point = block.m_82450_().m_82546_(player.m_20154_().m_82490_(target.m_20205_() * .5 + .6)).m_82520_(0, -target.m_20206_() * .5, 0);
        // Each tick closes 20% of the gap, capped at 0.42 for players and 0.58 for others. For
        // example, a 5-block gap wants 1.0 and is capped to 0.58.
        Vec3 wanted = point.m_82546_(target.m_20182_()).m_82490_(.2); double limit = target instanceof Player ? .42 : .58;
        if (wanted.m_82553_() > limit) wanted = wanted.m_82541_().m_82490_(limit);
        // If the moved box would leave the world border or collide, the target gets no pull this
        // tick.
        if (!player.m_9236_().m_6857_().m_61935_(target.m_20191_().m_82383_(wanted)) || !player.m_9236_().m_45756_(target, target.m_20191_().m_82383_(wanted))) wanted = Vec3.f_82478_;
        target.m_20256_(target.m_20184_().m_165921_(wanted, .55)); target.f_19789_ = 0; target.f_19864_ = true;
        if (target instanceof Mob mob) mob.m_21573_().m_26573_();
    }

    /**
     * Projectiles fired by the caster and tridents are excluded. The shooter must be a living
     * entity the caster may target.
     */
    static boolean hostileProjectile(ServerPlayer player, Projectile projectile) {
        if (projectile.m_19749_() == player) return false;
        return projectile.m_19749_() instanceof LivingEntity source && eligible(player, source) && !(projectile instanceof ThrownTrident);
    }

    /**
     * Removes at most 16 projectiles that are within range and in clear line of sight of the
     * caster's eye, and returns how many it removed.
     */
    static int unweave(ServerPlayer player, double range) {
        int count = 0;
        for (Projectile projectile : player.m_284548_().m_6443_(Projectile.class, player.m_20191_().m_82400_(range), candidate -> hostileProjectile(player, candidate))) {
            if (count >= 16 || !ShowtimePower.clear(player, player.m_146892_(), projectile.m_20182_())) continue;
            fx(player, 5, projectile.m_20182_(), projectile.m_20182_().m_82520_(0, 1, 0), 30); projectile.m_146870_();
            count++;
        }
        return count;
    }

    /**
     * Advances one bolt by one step. A bolt ends after 24 steps, on hitting a block or entity, or
     * when its owner is not ready.
     */
    static void step(Bolt bolt) {
        ServerPlayer owner = bolt.owner;
        if (!ready(owner) || ++bolt.age > 24) { BOLTS.remove(bolt); return; }
        Vec3 next = bolt.at.m_82549_(bolt.velocity); BlockHitResult block = owner.m_9236_().m_45547_(new ClipContext(bolt.at, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // Distances are squared. The 0.001 margin lets an entity exactly at the block hit point
        // still win over the block.
        Vec3 end = block.m_82450_(); LivingEntity victim = null; double distance = bolt.at.m_82557_(end) + .001;
        for (LivingEntity candidate : ShowtimePower.nearby(owner, 44)) if (eligible(owner, candidate)) {
            // Each candidate's box is inflated by 0.2. A bolt that starts inside a box hits at its
            // own position. Otherwise the nearest box intersection along the segment replaces the
            // end point.
            var box = candidate.m_20191_().m_82400_(.2); Optional<Vec3> hit = box.m_82390_(bolt.at) ? Optional.of(bolt.at) : box.m_82371_(bolt.at, end); if (hit.isPresent() && bolt.at.m_82557_(hit.get()) < distance) { distance = bolt.at.m_82557_(hit.get()); end = hit.get(); victim = candidate; }
        }
        fx(owner, 1, bolt.at, end, 9); bolt.at = end;
        if (victim != null) {
            // Deals 16 damage (8 to players), or 20 (10) with mastery. Knockback is 13% of the
            // bolt's horizontal velocity, about 0.24 at full speed.
            hurt(owner, victim, trained(owner, "mastery") ? 20 : 16, trained(owner, "mastery") ? 10 : 8);
            if (!massive(victim)) { victim.m_5997_(bolt.velocity.f_82479_ * .13, .08, bolt.velocity.f_82481_ * .13); victim.f_19864_ = true; }
            fx(owner, 2, end, end, 18); BOLTS.remove(bolt);
        } else if (block.m_6662_() != HitResult.Type.MISS) { fx(owner, 2, end, end, 15); BOLTS.remove(bolt); }
    }

    /**
     * Always syncs, even when there was no hex, so clients drop any stale zone.
     */
    static void closeHex(ServerPlayer player) {
        Hex hex = HEXES.remove(player.m_20148_());
        if (hex != null) { for (ScarletRuneEntity rune : hex.runes) rune.m_146870_(); fx(player, 6, hex.center, hex.center, 20); }
        sync(player);
    }

    public static void breakRune(ServerPlayer player) { closeHex(player); tell(player, "A rune has broken. The Hex unravels."); }

    /**
     * Rune enemies exclude the owner, dead or spectating entities, allies in either direction and
     * the owner's pets. Player targets also need the server and pairwise checks in the last
     * clause.
     */
    static boolean runeEnemy(ServerPlayer owner, LivingEntity target) {
        return target != owner && target.m_6084_() && !target.m_5833_() && !owner.m_7307_(target) && !target.m_7307_(owner) &&
                !(target instanceof OwnableEntity pet && owner.m_20148_().equals(pet.m_21805_())) &&
                (!(target instanceof ServerPlayer other) || (!other.m_7500_() && owner.f_8924_.m_129799_() && owner.m_7099_(other)));
    }

    /**
     * Only "sbs" powers listed as MAGIC in Dampening can be blocked. The target must be within an
     * enemy hex's current radius, and the hex must be at least 20 ticks old.
     */
    public static boolean runeBlocked(LivingEntity target, ResourceLocation power) {
        if (!power.m_135827_().equals("sbs") || Dampening.POWERS.get(power.m_135815_()) != Dampening.Kind.MAGIC) return false;
        for (Hex hex : HEXES.values()) if (hex.owner != target && hex.owner.m_6084_() && hex.owner.m_9236_() == target.m_9236_() && runeEnemy(hex.owner, target) &&
                target.m_20238_(hex.center) <= hex.radius() * hex.radius() && now(hex.owner) >= hex.born + 20) return true;
        return false;
    }

    static void tickHex(Hex hex) {
        ServerPlayer owner = hex.owner;
        // 2304 is 48 squared, so the hex closes if its owner strays more than 48 blocks. It also
        // closes on expiry, lost readiness, or any rune reporting true from m_213877_.
        if (!ready(owner) || now(owner) >= hex.until || owner.m_20238_(hex.center) > 2304 || hex.runes.stream().anyMatch(Entity::m_213877_)) { closeHex(owner); return; }
        // Once per second the hex costs 3 chaos and applies a 25-tick effect to each eligible
        // target in the radius with a clear line from the center. Monsters whose m_5448_() is the
        // owner lose that target.
        if (owner.f_19797_ % 20 == 0) {
            if (!pay(owner, 3)) { closeHex(owner); return; }
            for (LivingEntity target : ShowtimePower.nearby(owner, 60)) if (eligible(owner, target) && target.m_20238_(hex.center) <= hex.radius() * hex.radius() &&
                    ShowtimePower.clear(owner, hex.center, ShowtimePower.center(target))) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, 0, false, false, true));
                if (target instanceof Monster monster && monster.m_5448_() == owner) monster.m_6710_(null);
            }
        }
    }

    /**
     * The two-argument remove only deletes this exact state, so a newer intrusion on the same
     * target survives. previous is restored only if the mob still has the entity this intrusion
     * chose, and previous is alive in the same level.
     */
    static void endMind(Mind state) {
        MINDS.remove(state.target.m_20148_(), state); state.target.getPersistentData().m_128356_(TAG + "_mind_resist", now(state.owner) + 200);
        if (state.target instanceof Mob mob && mob.m_5448_() == state.selected) mob.m_6710_(state.previous != null && state.previous.m_6084_() && state.previous.m_9236_() == mob.m_9236_() ? state.previous : null);
    }

    static void mind(Mind state) {
        ServerPlayer owner = state.owner; LivingEntity target = state.target;
        // 1600 is 40 squared. Unlike a grip, resistance here never decays: 20 sneaking ticks in
        // total free the victim.
        if (!ready(owner) || !eligible(owner, target) || now(owner) >= state.until || owner.m_20280_(target) > 1600) { endMind(state); return; }
        if (target instanceof ServerPlayer victim && victim.m_6144_()) state.resistance++;
        if (state.resistance >= 20) { endMind(state); return; }
        // Every 10 of the target's ticks, it picks the first nearby Monster within 12 blocks (144
        // squared) that passes the mob's check, or null when none qualifies.
        if (target instanceof Mob mob && target.f_19797_ % 10 == 0) {
            LivingEntity choice = ShowtimePower.nearby(owner, 32).stream().filter(candidate -> candidate != target && candidate instanceof Monster &&
                    target.m_20280_(candidate) < 144 && mob.m_142582_(candidate)).findFirst().orElse(null);
            state.selected = choice; mob.m_6710_(choice);
        }
        if (target.f_19797_ % 10 == 0) target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20, 0, false, false, true));
        if (owner.f_19797_ % 20 == 0) fx(owner, 8, ShowtimePower.center(target), ShowtimePower.center(target).m_82520_(0, .4, 0), 24);
    }

    /**
     * The charge is removed before the checks, so a fizzle also uses it up. 16 is 4 squared, so
     * the owner must be within 4 blocks of the center.
     */
    static void detonate(Charge charge) {
        ServerPlayer owner = charge.owner; CHARGES.remove(owner.m_20148_());
        if (!ready(owner) || owner.m_20238_(charge.center) > 16) return;
        // Hits eligible targets within 10 blocks (100 squared) that have a clear line from the
        // center. Non-massive targets are pushed outward at 0.8 plus 0.28 upward.
        for (LivingEntity target : ShowtimePower.nearby(owner, 14)) if (eligible(owner, target) && target.m_20238_(charge.center) <= 100 &&
                ShowtimePower.clear(owner, charge.center, ShowtimePower.center(target))) {
            hurt(owner, target, trained(owner, "mastery") ? 52 : 42, 20);
            if (!massive(target)) { target.m_20256_(ShowtimePower.center(target).m_82546_(charge.center).m_82541_().m_82490_(.8).m_82520_(0, .28, 0)); target.f_19864_ = true; }
        }
        unweave(owner, 11); fx(owner, 3, charge.center, charge.center.m_82520_(0, 1, 0), 42); sound(owner, SoundEvents.f_11913_, .6f); sync(owner);
    }

    /**
     * Every flag is gated on ready, so clients see nothing for an inactive player. grip is -1 when
     * nothing is held. hex_left and charge hold the remaining ticks.
     */
    static CompoundTag snapshot(ServerPlayer player) {
        CompoundTag extra = new CompoundTag(); boolean active = ready(player);
        extra.m_128379_("visible", active); extra.m_128379_("barrier", active && data(player).m_128471_("barrier"));
        extra.m_128379_("casting", active && data(player).m_128454_("cast_until") > now(player));
        extra.m_128379_("ground", active && data(player).m_128454_("ground_until") > now(player));
        extra.m_128405_("grip", GRIPS.containsKey(player.m_20148_()) ? GRIPS.get(player.m_20148_()).target.m_19879_() : -1);
        Hex hex = HEXES.get(player.m_20148_()); if (hex != null) { extra.m_128347_("hx", hex.center.f_82479_); extra.m_128347_("hy", hex.center.f_82480_); extra.m_128347_("hz", hex.center.f_82481_); extra.m_128350_("radius", (float) hex.radius()); extra.m_128405_("hex_left", (int) (hex.until - now(player))); }
        Charge charge = CHARGES.get(player.m_20148_()); if (charge != null) { extra.m_128405_("charge", (int) (charge.until - now(player))); extra.m_128347_("cx", charge.center.f_82479_); extra.m_128347_("cy", charge.center.f_82480_); extra.m_128347_("cz", charge.center.f_82481_); }
        return extra;
    }
    static void sync(ServerPlayer player) { ScarletNetwork.state(player, snapshot(player)); }

    /**
     * Players with no holder and no stored tag are skipped, so unrelated players pay nothing per
     * tick.
     */
    static void update(ServerPlayer player) {
        if (holder(player) == null && !player.getPersistentData().m_128441_(TAG)) return;
        setup(player);
        // A player who stops being ready has every spell torn down at once.
        if (!ready(player)) { cleanup(player); return; }
        CompoundTag data = data(player); flight(player, true);
        FlightHandler handler = ((PalladiumPlayerExtension) player).palladium$getFlightHandler();
        // Flying costs 2 per second. If that cannot be paid, the remainder is drained so flight()
        // sees an empty bar.
        if (handler.getFlightType().isNotNull() && player.f_19797_ % 20 == 0 && !pay(player, 2)) bar(player).set(0);
        // Barrier upkeep is 2 chaos every 10 ticks. When it cannot be paid, the barrier drops and
        // clients are told.
        if (data.m_128471_("barrier") && player.f_19797_ % 10 == 0 && !pay(player, 2)) { data.m_128473_("barrier"); sync(player); }
        if (data.m_128454_("ground_until") > 0) {
            Vec3 spot = new Vec3(data.m_128459_("gx"), data.m_128459_("gy"), data.m_128459_("gz"));
            // Grounding is cancelled by leaving the ground, by a failed third check, or by moving
            // more than about 0.35 blocks (0.12 squared distance). Completion restores 65 chaos.
            if (!player.m_20096_() || player.m_20182_().m_82557_(spot) > .12 || player.m_20142_()) data.m_128473_("ground_until");
            else if (now(player) >= data.m_128454_("ground_until")) { bar(player).add(65); data.m_128473_("ground_until"); sound(player, SoundEvents.f_144243_, 1.1f); }
            else if (player.f_19797_ % 10 == 0) fx(player, 0, PowerplexService.hand(player, 1), PowerplexService.hand(player, -1), 12);
        }
        Charge charge = CHARGES.get(player.m_20148_());
        // The charge slips when the player is more than 4 blocks from its center. Otherwise it
        // detonates once its tick arrives.
        if (charge != null) { if (player.m_20238_(charge.center) > 16) { CHARGES.remove(player.m_20148_()); tell(player, "The spell slipped. Stay within four blocks while gathering it."); } else if (now(player) >= charge.until) detonate(charge); }
        // Passive chaos regeneration only while no spell is being sustained
        if (player.f_19797_ % 20 == 0 && !handler.getFlightType().isNotNull() && !data.m_128471_("barrier") && !GRIPS.containsKey(player.m_20148_()) && !HEXES.containsKey(player.m_20148_()) && !CHARGES.containsKey(player.m_20148_())) bar(player).add(trained(player, "mastery") ? 6 : 4);
        // A periodic sync every 5 ticks keeps client state current between event-driven syncs.
        if (player.f_19797_ % 5 == 0) sync(player);
    }

    public static void cleanup(ServerPlayer player) {
        // Returns early when nothing is stored or held, so login and logout cost little for
        // players without the power.
        if (!player.getPersistentData().m_128441_(TAG) && !GRIPS.containsKey(player.m_20148_()) && !HEXES.containsKey(player.m_20148_())) return;
        // Whether to sync is decided before anything is cleared, because the clearing below would
        // hide the state that existed.
        boolean sync = GRIPS.containsKey(player.m_20148_()) || HEXES.containsKey(player.m_20148_()) || CHARGES.containsKey(player.m_20148_()) || data(player).m_128471_("barrier") || data(player).m_128454_("ground_until") > 0;
        release(player, false); if (HEXES.containsKey(player.m_20148_())) closeHex(player); CHARGES.remove(player.m_20148_());
        BOLTS.removeIf(bolt -> bolt.owner == player); THROWN.removeIf(flight -> flight.owner == player);
        // Iterates over a copy because endMind removes entries. Intrusions end both when this
        // player cast them and when this player is their victim.
        for (Mind state : new ArrayList<>(MINDS.values())) if (state.owner == player || state.target == player) endMind(state);
        flight(player, false); for (String key : List.of("barrier", "cast_until", "ground_until")) data(player).m_128473_(key); if (sync) sync(player);
    }

    /**
     * Only the END phase runs, so per-player work happens once per tick.
     */
    @SubscribeEvent public static void playerTick(TickEvent.PlayerTickEvent event) { if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) update(player); }
    @SubscribeEvent public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Each loop iterates over a copy because the step methods remove entries from the live
        // collections.
        for (Bolt bolt : new ArrayList<>(BOLTS)) step(bolt);
        for (Grip grip : new ArrayList<>(GRIPS.values())) grip(grip);
        for (Hex hex : new ArrayList<>(HEXES.values())) tickHex(hex);
        for (Mind state : new ArrayList<>(MINDS.values())) mind(state);
        for (Thrown state : new ArrayList<>(THROWN)) {
            ServerPlayer owner = state.owner; LivingEntity target = state.target;
            if (!ready(owner) || !eligible(owner, target) || now(owner) >= state.until) { THROWN.remove(state); continue; }
            // A thrown target takes 12 damage (5 for players) when either of its collision flags
            // is set within the window, and then stops being tracked.
            if (target.f_19862_ || target.f_19863_) { hurt(owner, target, 12, 5); fx(owner, 2, ShowtimePower.center(target), ShowtimePower.center(target), 20); THROWN.remove(state); }
        }
    }
    /**
     * Runs at HIGH priority and ignores cancelled or zero damage. Any real hit on an intrusion
     * victim frees it, whoever caused the hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void hurt(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0) return;
        Mind mind = MINDS.get(event.getEntity().m_20148_()); if (mind != null) endMind(mind);
        if (!(event.getEntity() instanceof ServerPlayer player) || holder(player) == null) return;
        data(player).m_128473_("ground_until");
        // A hit of 6 or more breaks a pending Reckoning and refunds 35 of its 90 cost. A hit of 8
        // or more also drops the caster's grip.
        if (event.getAmount() >= 6 && CHARGES.remove(player.m_20148_()) != null) { bar(player).add(35); fx(player, 2, ShowtimePower.center(player), ShowtimePower.center(player), 18); tell(player, "Concentration broken."); }
        if (event.getAmount() >= 8) release(player, false);
        Vec3 source = event.getSource().m_7270_();
        // The barrier only covers hits coming from roughly in front of the player
        if (ready(player) && data(player).m_128471_("barrier") && !event.getSource().m_269533_(DamageTypeTags.f_268738_) && source != null &&
                source.m_82546_(player.m_20182_()).m_82541_().m_82526_(player.m_20154_()) > -.2) {
            // The barrier costs max(3, ceil(1.5 × damage)) and cuts damage to 30%. For example, a
            // 10-damage hit costs 15 chaos and lands as 3. If the caster cannot pay, the barrier
            // breaks and the hit lands in full.
            if (pay(player, Math.max(3, (int) Math.ceil(event.getAmount() * 1.5)))) { event.setAmount(event.getAmount() * .3f); fx(player, 2, ShowtimePower.center(player).m_82549_(player.m_20154_()), ShowtimePower.center(player), 16); } else { data(player).m_128473_("barrier"); sync(player); }
        }
    }
    /**
     * Clears leftover state from a previous session before sending the first snapshot.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) { cleanup(player); if (holder(player) != null) sync(player); } }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) cleanup(player); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) cleanup(player); }
    /**
     * The dying entity's intrusion entry is dropped without restoring any previous target.
     */
    @SubscribeEvent public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
        MINDS.remove(event.getEntity().m_20148_());
    }
    /**
     * Carries stored power data to the respawned player, with the barrier, casting and grounding
     * keys removed so they do not persist.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { if (!event.getOriginal().getPersistentData().m_128441_(TAG)) return; CompoundTag data = event.getOriginal().getPersistentData().m_128469_(TAG).m_6426_(); for (String key : List.of("barrier", "cast_until", "ground_until")) data.m_128473_(key); event.getEntity().getPersistentData().m_128365_(TAG, data); }
    /**
     * When one player starts tracking a power holder, the tracked player's snapshot goes to the
     * tracker.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking event) { if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof ServerPlayer target && holder(target) != null) ScarletNetwork.to(player, target, snapshot(target)); }
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { GRIPS.clear(); HEXES.clear(); BOLTS.clear(); THROWN.clear(); MINDS.clear(); CHARGES.clear(); }
    /**
     * The bare command prints usage help. Each action subcommand returns cast's 1 or 0 as its
     * command result.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("scarletwitch").executes(ctx -> { tell(ctx.getSource().m_81375_(), "Bind your spells in Palladium. Grasp again to throw; Sneak + Grasp releases. Break a floating rune to collapse a Hex. Grounding restores Chaos. /scarletwitch dismiss cancels your active spells."); return 1; });
        for (String power : ACTIONS) root.then(Commands.m_82127_(power).executes(ctx -> cast(ctx.getSource().m_81375_(), power)));
        event.getDispatcher().register(root);
    }
}
