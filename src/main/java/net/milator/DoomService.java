/*
 * Gives players who hold the doctor_doom superpower a set of technology and sorcery abilities,
 * paid for from two energy bars named "charge" and "will". Both the /doom subcommands and held
 * ability keys go through cast(). cast() checks readiness, training, and whether tech or magic is
 * available, then pays the cost before starting an effect. Short-lived effects live in static
 * in-memory maps keyed by player UUID (repair channels, recall anchors, Seven Suns invocations)
 * and in one shared list of travelling shots. Cooldowns, aegis, mark and siphon timers live in the
 * player's "sbs_doom" NBT compound. The player tick runs update(), the server tick steps shots,
 * and cleanup() clears both kinds of state on logout, death, dimension change or loss of
 * readiness.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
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
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class DoomService {
    /**
     * Identifier of the superpower, used for every holder, training and suppression query in this
     * class.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "doctor_doom");
    /**
     * Key of the persistent-data compound. update() and cleanup() test for its presence, so a
     * player who once used the power is still processed after losing it.
     */
    static final String TAG = "sbs_doom";
    /**
     * Actions gated on worn, undampened armour. Every other entry in ACTIONS is treated as
     * sorcery, both for gating and for the casting_magic flag written by spend().
     */
    static final Set<String> TECH = Set.of("blast", "aegis", "doombot", "orders", "mark", "decoy", "siphon", "recall", "repair");
    /**
     * Each entry becomes a /doom subcommand. cast() rejects names not listed here, except
     * "dismiss", which it handles before that check.
     */
    public static final List<String> ACTIONS = List.of("blast", "sorcery", "aegis", "edict", "doombot", "orders", "mark", "decoy", "siphon", "recall", "repair", "seven_suns", "dismiss");
    /**
     * These maps and SHOTS are never saved. They are emptied when the server stops and trimmed per
     * player by cleanup().
     */
    static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    static final Map<UUID, Anchor> ANCHORS = new HashMap<>();
    static final Map<UUID, Sun> SUNS = new HashMap<>();
    /**
     * Shared by all players and stepped once per server tick. step() removes entries, which is why
     * server() iterates over a copy.
     */
    static final List<Shot> SHOTS = new ArrayList<>();

    /**
     * A repair in progress: where it began and the game time at which it completes. Moving more
     * than 0.4 blocks from start (squared distance .16) interrupts it.
     */
    record Channel(ServerPlayer owner, Vec3 start, long until) {}
    /**
     * Recall point: position, health at the moment of locking, and the expiry time. The health is
     * used to heal at most 6 on return.
     */
    record Anchor(Vec3 at, float health, long until) {}

    /**
     * One Seven Suns invocation. The first bolt fires 20 ticks after creation. fired counts bolts
     * up to 7. blockedSince is -1 while the target is in range and visible, otherwise the time the
     * blockage began.
     */
    static final class Sun {
        final ServerPlayer owner; final LivingEntity target; final long created; long next; long blockedSince = -1; int fired;
        Sun(ServerPlayer owner, LivingEntity target) { this.owner = owner; this.target = target; created = now(owner); next = created + 20L; }
    }

    /**
     * A travelling bolt. kind 0 is the gauntlet blast and kind 1 is sorcery. focus is only used
     * for homing when kind is 1. age counts steps toward the 26-step limit.
     */
    static final class Shot {
        final ServerPlayer owner; final int kind; Vec3 at; Vec3 velocity; LivingEntity focus; int age;
        Shot(ServerPlayer owner, int kind, Vec3 at, Vec3 velocity) { this.owner = owner; this.kind = kind; this.at = at; this.velocity = velocity; }
    }

    /**
     * Per-player compound under TAG, holding cooldowns ("cd_" + action), toggles and timers.
     */
    public static CompoundTag data(ServerPlayer player) { return ShowtimePower.data(player, TAG); }
    static long now(ServerPlayer player) { return ShowtimePower.now(player); }

    /**
     * True when the entity carries an active effect registered in the "dampened" namespace whose
     * path matches one of names.
     */
    static boolean effect(LivingEntity entity, String... names) {
        for (MobEffectInstance instance : entity.m_21220_()) {
            ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_());
            if (key != null && key.m_135827_().equals("dampened") && Arrays.asList(names).contains(key.m_135815_())) return true;
        }
        return false;
    }
    /**
     * Tech availability without the readiness check: armour worn and no dampen or emp effect.
     * update() and the event handlers use it where readiness is checked separately or not needed.
     */
    static boolean techRaw(LivingEntity entity) { return DoomEquipment.armoured(entity) && !effect(entity, "dampen", "emp"); }
    static boolean magicRaw(LivingEntity entity) { return !effect(entity, "dampen", "magic", "code") && !ScarletService.runeBlocked(entity, ScarletService.POWER); }
    /**
     * Example: an unarmoured player with a "magic" dampening effect has neither side available, so
     * this returns true even without an external suppressor.
     */
    public static boolean suppressed(LivingEntity entity) { return RogueService.suppressed(entity, POWER) || InhibitorService.suppresses(entity, POWER) || (!techRaw(entity) && !magicRaw(entity)); }
    static IPowerHolder holder(ServerPlayer player) { return ShowtimePower.holder(player, POWER); }
    static boolean has(ServerPlayer player) { return SuperpowerUtil.hasSuperpower(player, POWER); }
    static boolean trained(ServerPlayer player, String name) { return ShowtimePower.trained(player, POWER, name); }
    /**
     * Also requires empty BeastBoy and animal-channel form compounds and a Clayface form value of
     * at most 1, so transformed players cannot use the power.
     */
    static boolean ready(ServerPlayer player) { return ShowtimePower.ready(player, POWER) && BeastBoyService.form(player).m_128456_() && AnimalChannelService.form(player).m_128456_() && ClayfaceService.form(player) <= 1; }
    public static boolean tech(ServerPlayer player) { return ready(player) && techRaw(player); }
    static boolean magic(ServerPlayer player) { return ready(player) && magicRaw(player); }
    /**
     * Null when the player has no holder. setup() returns early in that case, and most later
     * callers assume both bars exist.
     */
    static EnergyBar bar(ServerPlayer player, String name) { IPowerHolder holder = holder(player); return holder == null ? null : holder.getEnergyBars().get(name); }

    /**
     * Runs on every cast and tick, so the caps follow training at once: capacitors raises charge
     * from 200 to 260 and will from 120 to 160. The starting values 160 and 100 are set only once
     * per compound, guarded by the "initialized" flag.
     */
    static void setup(ServerPlayer player) {
        if (holder(player) == null) return;
        int chargeMax = trained(player, "capacitors") ? 260 : 200;
        int willMax = trained(player, "capacitors") ? 160 : 120;
        for (String name : List.of("charge", "will")) {
            EnergyBar bar = bar(player, name); bar.setOverriddenMaxValue(name.equals("charge") ? chargeMax : willMax); bar.setMax(name.equals("charge") ? chargeMax : willMax);
        }
        if (!data(player).m_128471_("initialized")) { bar(player, "charge").set(160); bar(player, "will").set(100); data(player).m_128379_("initialized", true); }
    }

    /**
     * All or nothing: both bars are checked before either is debited, so a failed payment leaves
     * them untouched. A missing bar counts as a failure.
     */
    static boolean pay(ServerPlayer player, int charge, int will) {
        EnergyBar chargeBar = bar(player, "charge"), willBar = bar(player, "will");
        if (chargeBar == null || willBar == null || chargeBar.get() < charge || willBar.get() < will) return false;
        chargeBar.add(-charge); willBar.add(-will); return true;
    }

    /**
     * Rate-limits messages to one per 16 ticks, so auto-fire and repeated key presses don't flood
     * the chat.
     */
    static void feedback(ServerPlayer player, String message) {
        if (data(player).m_128454_("feedback_at") > now(player)) return;
        data(player).m_128356_("feedback_at", now(player) + 16L);
        ShowtimePower.tell(player, message);
    }

    /**
     * Order: cooldown, then payment, then bookkeeping, so a refusal never costs anything. Example:
     * 30 ticks left gives "Recovering: 1.5s.", and a cost of 12 charge with 0 will gives "Needs 12
     * Armour Charge.". On success, cast_until (now + 14) drives the snapshot's casting flag.
     */
    static boolean spend(ServerPlayer player, String action, int charge, int will, int cooldown) {
        long remaining = data(player).m_128454_("cd_" + action) - now(player);
        if (remaining > 0) { feedback(player, "Recovering: " + String.format(Locale.ROOT, "%.1f", remaining / 20.0) + "s."); return false; }
        if (!pay(player, charge, will)) { feedback(player, "Needs " + (charge > 0 ? charge + " Armour Charge" : "") + (charge > 0 && will > 0 ? " and " : "") + (will > 0 ? will + " Will" : "") + "."); return false; }
        ShowtimePower.cooldown(player, data(player), action, cooldown); data(player).m_128356_("cast_until", now(player) + 14L); data(player).m_128379_("casting_magic", !TECH.contains(action)); data(player).m_128356_("last_cast", now(player)); return true;
    }

    /**
     * First tries the precise aim with .35 tolerance. The fallback cone needs a dot product above
     * .9945 (about six degrees). Its score is angular deviation plus squared distance times 1e-6,
     * so equal angles favour the nearer entity: 40 blocks only adds .0016.
     */
    static LivingEntity target(ServerPlayer player, double range) {
        LivingEntity entity = ShowtimePower.aim(player, range, .35);
        if (entity != null && eligible(player, entity)) return entity;
        Vec3 eye = player.m_146892_(); Vec3 look = player.m_20154_();
        // Fall back to the eligible entity closest to the crosshair within a narrow cone
        return ShowtimePower.nearby(player, range).stream()
                .filter(candidate -> eligible(player, candidate) && eye.m_82557_(ShowtimePower.center(candidate)) <= range * range && look.m_82526_(ShowtimePower.center(candidate).m_82546_(eye).m_82541_()) > .9945 && ShowtimePower.clear(player, eye, ShowtimePower.center(candidate)))
                .min(Comparator.comparingDouble(candidate -> 1 - look.m_82526_(ShowtimePower.center(candidate).m_82546_(eye).m_82541_()) + eye.m_82557_(ShowtimePower.center(candidate)) * .000001))
                .orElse(null);
    }

    /**
     * Same result as target(), plus a rate-limited hint when nothing qualifies.
     */
    static LivingEntity targetOrWarn(ServerPlayer player, double range) { LivingEntity entity = target(player, range); if (entity == null) feedback(player, "Face a visible enemy within " + (int) range + " blocks."); return entity; }

    /**
     * Acts only if an invocation existed. The 25-will refund applies only when refund is true: on
     * manual cancel, on heavy damage and when the target escapes, but not on expiry or an
     * ineligible target.
     */
    static void stopSuns(ServerPlayer player, boolean refund) {
        if (SUNS.remove(player.m_20148_()) == null) return;
        if (refund && bar(player, "will") != null) bar(player, "will").add(25);
        fx(player, 5, hand(player, true), hand(player, true), 12);
    }

    /**
     * Auto-fire for held weapons: each tick, an enabled ability whose cooldown has passed is cast
     * again, so the 16- and 20-tick cooldowns set the fire rate. Sorcery pauses while suns are
     * active, and each side needs its raw availability.
     */
    static void heldWeapons(ServerPlayer player) {
        for (String name : List.of("blast", "sorcery")) {
            IPowerHolder holder = holder(player); AbilityInstance instance = holder == null ? null : holder.getAbilities().get(name);
            if (instance != null && instance.isEnabled() && data(player).m_128454_("cd_" + name) <= now(player) && (!name.equals("sorcery") || !SUNS.containsKey(player.m_20148_())) && (!name.equals("blast") || techRaw(player)) && (!name.equals("sorcery") || magicRaw(player))) cast(player, name);
        }
    }

    static void sound(ServerPlayer player, SoundEvent event, float pitch) { player.m_9236_().m_5594_(null, player.m_20183_(), event, SoundSource.PLAYERS, .7f, pitch); }
    static boolean eligible(ServerPlayer player, LivingEntity entity) { return ShowtimePower.target(player, entity) && !StarroService.controlled(entity); }
    static void fx(ServerPlayer player, int kind, Vec3 from, Vec3 to, int count) { DoomNetwork.effect(player, kind, from, to, count); }
    /**
     * Point where the look ray, up to range blocks, first hits a block collider, or the ray's end
     * point when nothing is hit. Fluids are ignored.
     */
    static Vec3 aim(ServerPlayer player, double range) { Vec3 eye = player.m_146892_(); return player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_(); }
    /**
     * Side is look × up, which is zero when looking straight up or down, hence the fixed fallback
     * axis. The point is 0.28 below the eye, 0.32 to the side (negative for the left hand) and
     * 0.55 forward.
     */
    static Vec3 hand(ServerPlayer player, boolean left) {
        Vec3 look = player.m_20154_(); Vec3 side = look.m_82537_(new Vec3(0, 1, 0)); if (side.m_82556_() < .00000001) side = new Vec3(-1, 0, 0); return player.m_146892_().m_82520_(0, -.28, 0).m_82549_(side.m_82541_().m_82490_(left ? -.32 : .32)).m_82549_(look.m_82490_(.55));
    }
    /**
     * Damage is attributed to the player, and only eligible entities are hit. Players take
     * playerAmount and everything else takes mobAmount.
     */
    static void hurt(ServerPlayer player, LivingEntity entity, float mobAmount, float playerAmount) { if (eligible(player, entity)) entity.m_6469_(player.m_269291_().m_269104_(player, player), entity instanceof Player ? playerAmount : mobAmount); }
    /**
     * Live DoomBots owned by this player's UUID within 80 blocks of the player's box. Counts and
     * orders only ever reach these.
     */
    static List<DoomBot> bots(ServerPlayer player) { return player.m_284548_().m_6443_(DoomBot.class, player.m_20191_().m_82400_(80), bot -> player.m_20148_().equals(bot.m_21805_()) && !bot.m_213877_()); }
    /**
     * Returns the marked entity only while the stored UUID exists, has not expired, resolves to a
     * living entity in the player's level and is still eligible. Otherwise null.
     */
    static LivingEntity marked(ServerPlayer player) { CompoundTag tag = data(player); return tag.m_128403_("mark") && tag.m_128454_("mark_until") > now(player) ? player.m_284548_().m_8791_(tag.m_128342_("mark")) instanceof LivingEntity entity && eligible(player, entity) ? entity : null : null; }

    /**
     * Creative players always pass and lose nothing. Counts are checked before any slot is
     * touched. Consumption walks slots in order: for 4 iron spread over stacks of 3 and 5, it
     * takes 3 from the first and 1 from the second.
     */
    static boolean materials(ServerPlayer player, int iron, int redstone, boolean consume) {
        if (player.m_7500_()) return true;
        Inventory inventory = player.m_150109_(); if (inventory.m_18947_(Items.f_42416_) < iron || inventory.m_18947_(Items.f_42451_) < redstone) return false;
        if (consume) for (int slot = 0; slot < inventory.m_6643_(); slot++) { ItemStack stack = inventory.m_8020_(slot); int taken = stack.m_150930_(Items.f_42416_) ? Math.min(iron, stack.m_41613_()) : stack.m_150930_(Items.f_42451_) ? Math.min(redstone, stack.m_41613_()) : 0; if (stack.m_150930_(Items.f_42416_)) iron -= taken; else if (stack.m_150930_(Items.f_42451_)) redstone -= taken; stack.m_41774_(taken); }
        return true;
    }

    // Searches outward in square rings, alternating up and down, for a standable, dry, unobstructed spot
    static Vec3 landing(ServerPlayer player, Vec3 origin, AABB bounds) {
        // The candidate box keeps the bounds' width and height, is centred horizontally on the
        // candidate and rests on its y.
        double width = bounds.m_82362_(), height = bounds.m_82376_();
        // Height offsets are the outer loop, so every spot at the original height is tried before
        // any spot one block up. There are at most 7 × 49 = 343 candidates.
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) for (int radius = 0; radius <= 3; radius++) for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            // Skips interior cells so each radius visits only its ring: radius 2 gives 16 cells,
            // radius 3 gives 24.
            if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
            Vec3 candidate = new Vec3(Math.floor(origin.f_82479_) + dx + .5, Math.floor(origin.f_82480_) + dy, Math.floor(origin.f_82481_) + dz + .5); BlockPos pos = BlockPos.m_274446_(candidate); AABB box = new AABB(candidate.f_82479_ - width / 2, candidate.f_82480_, candidate.f_82481_ - width / 2, candidate.f_82479_ + width / 2, candidate.f_82480_ + height, candidate.f_82481_ + width / 2);
            // Rejects spots whose box would reach below the minimum or above the maximum build
            // height.
            if (candidate.f_82480_ <= player.m_9236_().m_141937_() || candidate.f_82480_ + height >= player.m_9236_().m_151558_()) continue;
            if (!player.m_9236_().m_46805_(pos) || !player.m_9236_().m_6857_().m_61935_(box)) continue;
            // The block below must offer a sturdy upward face, so a floating or partial-block spot
            // is refused.
            if (!player.m_9236_().m_8055_(pos.m_7495_()).m_60783_(player.m_9236_(), pos.m_7495_(), Direction.UP) || !player.m_9236_().m_45772_(box) || player.m_9236_().m_46855_(box)) continue;
            return candidate;
        } return null;
    }
    /**
     * Same box checks as landing() without the ground requirement, so a mid-air position passes.
     * Used for recall destinations and decoy swaps.
     */
    static boolean clearAt(ServerPlayer player, Vec3 at, AABB bounds) {
        double width = bounds.m_82362_(), height = bounds.m_82376_(); AABB box = new AABB(at.f_82479_ - width / 2, at.f_82480_, at.f_82481_ - width / 2, at.f_82479_ + width / 2, at.f_82480_ + height, at.f_82481_ + width / 2);
        return at.f_82480_ > player.m_9236_().m_141937_() && at.f_82480_ + height < player.m_9236_().m_151558_() && player.m_9236_().m_46805_(BlockPos.m_274446_(at)) && player.m_9236_().m_6857_().m_61935_(box) && player.m_9236_().m_45772_(box) && !player.m_9236_().m_46855_(box);
    }

    /**
     * Returns 1 when something happened (including free toggles) and 0 on refusal, and commands
     * use this as their result. The early checks run in order: dismiss works even when not ready,
     * setup() refreshes caps first, and turning off aegis, repairs, suns or a recall anchor costs
     * nothing.
     */
    public static int cast(ServerPlayer player, String action) {
        if (action.equals("dismiss")) { cleanup(player); return 1; }
        // Each action name doubles as the training name it requires.
        setup(player); if (!ACTIONS.contains(action) || !ready(player) || !trained(player, action)) return 0; CompoundTag tag = data(player);
        // Aegis switches off before the tech check, so it can be dropped even while the suit is
        // suppressed.
        if (action.equals("aegis") && tag.m_128471_("aegis")) { tag.m_128473_("aegis"); sync(player); return 1; }
        if (TECH.contains(action) ? !tech(player) : !magic(player)) { ShowtimePower.tell(player, TECH.contains(action) ? DoomEquipment.armoured(player) ? "Your suit's powered systems are suppressed. Sorcery may still answer." : "Equip the crafted Doom armour in your chest slot to use technology. Sorcery remains available." : "Your sorcery is sealed. The armour may still serve."); return 0; }
        // Materials are only consumed when a repair completes, so cancelling keeps them, as the
        // message says.
        if (action.equals("repair") && CHANNELS.remove(player.m_20148_()) != null) { ShowtimePower.tell(player, "Field repairs cancelled; materials retained."); sync(player); return 1; }
        if (action.equals("seven_suns") && SUNS.containsKey(player.m_20148_())) { stopSuns(player, true); ShowtimePower.tell(player, "The suns fade. 25 Will recovered."); sync(player); return 1; }
        // During a repair, only blast, sorcery and aegis are accepted, and using one ends the
        // channel silently.
        if (CHANNELS.containsKey(player.m_20148_())) if (!Set.of("blast", "sorcery", "aegis").contains(action)) { feedback(player, "Finish repairs, or press Field Reconstruction again to cancel."); return 0; } else CHANNELS.remove(player.m_20148_());
        // While suns are active, only blast, aegis, orders and mark are accepted.
        if (SUNS.containsKey(player.m_20148_()) && !Set.of("blast", "aegis", "orders", "mark").contains(action)) { feedback(player, "The left hand holds the suns. Your gauntlet and force field remain free."); return 0; }
        // A second recall press always consumes the anchor. Return succeeds only before expiry
        // with a clear destination. Velocity and fall distance are reset. Healing is min(6, max(0,
        // saved − current)): saved 18 and current 10 heals 6, current 15 heals 3.
        if (action.equals("recall") && ANCHORS.containsKey(player.m_20148_())) { Anchor anchor = ANCHORS.remove(player.m_20148_()); if (now(player) <= anchor.until && clearAt(player, anchor.at, player.m_20191_())) { Vec3 previous = player.m_20182_(); player.m_8999_(player.m_284548_(), anchor.at.f_82479_, anchor.at.f_82480_, anchor.at.f_82481_, player.m_146908_(), player.m_146909_()); player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0; player.m_5634_(Math.min(6, Math.max(0, anchor.health - player.m_21223_()))); fx(player, 6, previous, anchor.at, 30); sync(player); return 1; } ShowtimePower.tell(player, "The chronal address is no longer clear."); return 0; }
        switch (action) {
            // At most six live shots per owner. Blast costs 12 charge with a 16-tick cooldown and
            // flies at 2.0 blocks per tick. Sorcery costs 14 will with a 20-tick cooldown, flies
            // at 1.55 and aims at a found target's centre, otherwise at the block aim point. An
            // obstructed hand point falls back to the eye.
            case "blast", "sorcery" -> { boolean sorcery = action.equals("sorcery"); if (SHOTS.stream().filter(existing -> existing.owner == player).count() >= 6) return 0; if (!spend(player, action, sorcery ? 0 : 12, sorcery ? 14 : 0, sorcery ? 20 : 16)) return 0; Vec3 muzzle = hand(player, sorcery); if (!ShowtimePower.clear(player, player.m_146892_(), muzzle)) muzzle = player.m_146892_(); LivingEntity entity = sorcery ? target(player, 40) : null; Vec3 direction = (entity == null ? aim(player, 40) : ShowtimePower.center(entity)).m_82546_(muzzle).m_82541_(); Shot shot = new Shot(player, sorcery ? 1 : 0, muzzle, direction.m_82490_(sorcery ? 1.55 : 2.0)); shot.focus = entity; SHOTS.add(shot); fx(player, sorcery ? 10 : 0, muzzle, muzzle.m_82549_(direction), 12); sound(player, sorcery ? SoundEvents.f_11862_ : SoundEvents.f_11739_, sorcery ? .85f : 1.4f); }
            // Costs 20 charge up front. Its upkeep and per-hit cost are paid in update() and the
            // hurt handler.
            case "aegis" -> { if (!spend(player, action, 20, 0, 30)) return 0; tag.m_128379_("aegis", true); sound(player, SoundEvents.f_11736_, .7f); }
            // Costs 28 will with a 160-tick cooldown. Damage is 18 to mobs and 7 to players. The
            // first effect, amplifier 3, lasts 40 ticks on players and 70 otherwise. The second is
            // skipped for the dragon, wither, Trigon and anything with max health of 180 or more.
            case "edict" -> { LivingEntity entity = targetOrWarn(player, 28); if (entity == null || !eligible(player, entity) || !spend(player, action, 0, 28, 160)) return 0; hurt(player, entity, 18, 7); entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, entity instanceof ServerPlayer ? 40 : 70, 3, false, false, true)); if (!(entity instanceof EnderDragon) && !(entity instanceof WitherBoss) && !(entity instanceof TrigonEntity) && entity.m_21233_() < 180) entity.m_7292_(new MobEffectInstance(MobEffects.f_19620_, entity instanceof ServerPlayer ? 12 : 24, 0, false, false, true)); fx(player, 3, entity.m_20182_(), entity.m_20182_().m_82520_(0, entity.m_20206_(), 0), 70); sound(player, SoundEvents.f_12049_, .6f); }
            // Cap is 2 bots, or 3 with legion. The spot is searched around a point 2.5 blocks
            // ahead horizontally, with the box widened by .05. Materials are only checked before
            // paying. If the spawn fails, 35 charge is returned. Items are taken only after a
            // successful spawn.
            case "doombot" -> { if (bots(player).size() >= (trained(player, "legion") ? 3 : 2)) { ShowtimePower.tell(player, "Your guard is at full strength."); return 0; } Vec3 spot = landing(player, player.m_20182_().m_82549_(player.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(2.5)), player.m_20191_().m_82377_(.05, 0, .05)); if (spot == null || !materials(player, 4, 1, false)) { ShowtimePower.tell(player, "A Doombot requires solid nearby ground, four iron ingots and redstone."); return 0; } if (!spend(player, action, 35, 0, 100)) return 0; DoomBot bot = DoomContent.BOT.get().m_20615_(player.m_9236_()); bot.m_146884_(spot); bot.configure(player); if (!player.m_284548_().m_7967_(bot)) { bar(player, "charge").add(35); return 0; } materials(player, 4, 1, true); fx(player, 8, spot, spot.m_82520_(0, 2, 0), 28); sound(player, SoundEvents.f_12009_, .7f); }
            // Toggles the stored order between 0 and 1; a missing value reads as 0, so the first
            // press gives 1 (hold). Every bot's hold point is reset to where it stands and its
            // navigation stopped, whichever mode results.
            case "orders" -> { int order = 1 - tag.m_128451_("order"); tag.m_128405_("order", order); for (DoomBot bot : bots(player)) { bot.hold = bot.m_20182_(); bot.m_21573_().m_26573_(); } ShowtimePower.tell(player, order == 1 ? "Doombots: hold this ground." : "Doombots: escort Doom."); }
            // The mark lasts 240 ticks and costs nothing. marked() revalidates it on each read.
            case "mark" -> { LivingEntity entity = targetOrWarn(player, 36); if (entity == null || !eligible(player, entity)) return 0; tag.m_128362_("mark", entity.m_20148_()); tag.m_128356_("mark_until", now(player) + 240L); fx(player, 9, ShowtimePower.center(entity), ShowtimePower.center(entity), 28); ShowtimePower.tell(player, "Doombots, attend to " + entity.m_7755_().getString() + "."); }
            // Candidates: booted bots (boot() is 0) that are not controlled, within 32 blocks
            // (squared 1024), inside a cone with dot above .9, and visible. They are sorted by
            // angle, then distance. Each position must fit the other's box before 45 charge and 10
            // will are paid. The bot then holds the player's old spot.
            case "decoy" -> { List<DoomBot> options = bots(player).stream().filter(bot -> bot.boot() == 0 && !StarroService.controlled(bot) && !DeadmanService.controlled(bot) && player.m_20280_(bot) <= 1024 && player.m_20154_().m_82526_(bot.m_146892_().m_82546_(player.m_146892_()).m_82541_()) > .9 && ShowtimePower.clear(player, player.m_146892_(), bot.m_146892_())).sorted(Comparator.comparingDouble((DoomBot bot) -> 1 - player.m_20154_().m_82526_(bot.m_146892_().m_82546_(player.m_146892_()).m_82541_())).thenComparingDouble(player::m_20280_)).toList(); if (options.isEmpty()) { feedback(player, "Look at a deployed Doombot within 32 blocks."); return 0; } DoomBot bot = options.get(0); Vec3 ownPos = player.m_20182_(), botPos = bot.m_20182_(); if (!clearAt(player, botPos, player.m_20191_()) || !clearAt(player, ownPos, bot.m_20191_()) || !spend(player, action, 45, 10, 400)) return 0; player.m_8999_(player.m_284548_(), botPos.f_82479_, botPos.f_82480_, botPos.f_82481_, player.m_146908_(), player.m_146909_()); bot.m_6021_(ownPos.f_82479_, ownPos.f_82480_, ownPos.f_82481_); player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0; bot.m_21573_().m_26573_(); bot.hold = ownPos; fx(player, 6, ownPos, botPos, 28); sound(player, SoundEvents.f_11852_, .65f); }
            // Opens a 160-tick window for the damage siphon handled in hurt(LivingHurtEvent);
            // costs 22 charge with a 400-tick cooldown.
            case "siphon" -> { if (!spend(player, action, 22, 0, 400)) return 0; tag.m_128356_("siphon_until", now(player) + 160L); sound(player, SoundEvents.f_11739_, .55f); }
            // The current spot must be clear so the later return can succeed. Costs 35 charge and
            // 15 will with a 600-tick cooldown. The anchor expires after 200 ticks.
            case "recall" -> { if (!clearAt(player, player.m_20182_(), player.m_20191_()) || !spend(player, action, 35, 15, 600)) return 0; ANCHORS.put(player.m_20148_(), new Anchor(player.m_20182_(), player.m_21223_(), now(player) + 200L)); fx(player, 7, player.m_20182_(), player.m_20182_(), 40); ShowtimePower.tell(player, "Chronal address locked for ten seconds. Press again to return."); }
            // Pays nothing yet: it checks footing, not riding, 2 iron, 20 will and the cooldown,
            // then starts a 60-tick channel. Payment happens at completion in update(). Aegis is
            // dropped.
            case "repair" -> { if (!player.m_20096_() || player.m_20159_() || !materials(player, 2, 0, false) || bar(player, "will").get() < 20 || tag.m_128454_("cd_repair") > now(player)) return 0; CHANNELS.put(player.m_20148_(), new Channel(player, player.m_20182_(), now(player) + 60L)); tag.m_128473_("aegis"); sound(player, SoundEvents.f_11671_, .65f); }
            // Costs 100 will with a 1000-tick cooldown and drops aegis. Bolts are fired from
            // update().
            case "seven_suns" -> { LivingEntity entity = targetOrWarn(player, 32); if (entity == null || !eligible(player, entity) || !spend(player, action, 0, 100, 1000)) return 0; tag.m_128473_("aegis"); SUNS.put(player.m_20148_(), new Sun(player, entity)); fx(player, 10, hand(player, true), hand(player, true).m_82549_(player.m_20154_()), 20); sound(player, SoundEvents.f_12376_, .65f); }
            default -> { return 0; }
        }
        // Every successful switch case falls through to this single sync.
        sync(player); return 1;
    }

    /**
     * Each bot shot costs the owner 2 charge and needs tech plus a clear line from the bot's eye.
     * Mobs take 10, or 14 with legion, and players take 4.
     */
    static boolean botShot(ServerPlayer player, DoomBot bot, LivingEntity entity) { if (!tech(player) || !eligible(player, entity) || !ShowtimePower.clear(player, bot.m_146892_(), ShowtimePower.center(entity)) || !pay(player, 2, 0)) return false; hurt(player, entity, trained(player, "legion") ? 14 : 10, entity instanceof ServerPlayer ? 4 : 5); fx(player, 1, bot.m_146892_().m_82520_(0, -.2, 0), ShowtimePower.center(entity), 12); return true; }

    /**
     * Moves one shot one tick. Sorcery bolts home during their first 12 steps by blending 16%
     * toward the focus and renormalising to speed 1.55.
     */
    static void step(Shot shot) {
        // A shot dies when its owner loses the matching side or after 26 steps. That limits blasts
        // to 52 blocks and sorcery to about 40.
        ServerPlayer owner = shot.owner; if (!(shot.kind == 0 ? tech(owner) : magic(owner)) || ++shot.age > 26) { SHOTS.remove(shot); return; }
        // Sorcery bolts home in on their focus during the first ticks
        if (shot.kind == 1 && shot.age <= 12 && shot.focus != null && eligible(owner, shot.focus) && ShowtimePower.clear(owner, shot.at, ShowtimePower.center(shot.focus))) { Vec3 pull = ShowtimePower.center(shot.focus).m_82546_(shot.at).m_82541_().m_82490_(1.55); shot.velocity = shot.velocity.m_165921_(pull, .16).m_82541_().m_82490_(1.55); }
        // The segment is first clipped against blocks. hit starts at the block hit or the segment
        // end, and the .001 margin lets an entity exactly at a block face still win.
        Vec3 end = shot.at.m_82549_(shot.velocity); BlockHitResult result = owner.m_9236_().m_45547_(new ClipContext(shot.at, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)); Vec3 hit = result.m_82450_(); LivingEntity entity = null; double bestDist = shot.at.m_82557_(hit) + .001;
        // Entity boxes are grown by .18. A shot starting inside a box hits at distance zero. The
        // nearest intersection along the segment wins.
        for (LivingEntity candidate : ShowtimePower.nearby(owner, 48)) if (eligible(owner, candidate)) { var box = candidate.m_20191_().m_82400_(.18); var optional = box.m_82390_(shot.at) ? Optional.of(shot.at) : box.m_82371_(shot.at, hit); if (optional.isPresent() && shot.at.m_82557_(optional.get()) < bestDist) { hit = optional.get(); bestDist = shot.at.m_82557_(hit); entity = candidate; } }
        // With no hit, hit is the segment end, so the shot advances a full velocity step and keeps
        // flying.
        fx(owner, shot.kind == 0 ? 1 : 2, shot.at, hit, 7); shot.at = hit;
        // Blast deals 26 to mobs (32 with armour training) and 12 to players. Sorcery deals 26 (34
        // with mastery) and 11 to players, plus a 60-tick effect. Either way the shot is removed.
        if (entity != null) { hurt(owner, entity, shot.kind == 0 ? (float) (trained(owner, "armour") ? 32 : 26) : (trained(owner, "mastery") ? 34 : 26), shot.kind == 0 ? 12 : 11); if (shot.kind == 1) entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, false, false)); fx(owner, shot.kind == 0 ? 5 : 11, hit, hit, 18); owner.m_9236_().m_5594_(null, BlockPos.m_274446_(hit), SoundEvents.f_144245_, SoundSource.PLAYERS, .35f, shot.kind == 0 ? 1.7f : .85f); SHOTS.remove(shot); }
        else if (result.m_6662_() != HitResult.Type.MISS) { fx(owner, shot.kind == 0 ? 5 : 11, hit, hit, 18); owner.m_9236_().m_5594_(null, BlockPos.m_274446_(hit), SoundEvents.f_144245_, SoundSource.PLAYERS, .35f, shot.kind == 0 ? 1.7f : .85f); SHOTS.remove(shot); }
    }

    /**
     * Each attribute gets a fixed name-based UUID, so reapplying replaces the same modifier
     * instead of stacking. A modifier is rebuilt only when its amount changes, and equipped false
     * removes every one.
     */
    static void modifiers(ServerPlayer player, boolean equipped) {
        // The health fraction is captured before max health changes so it can be restored
        // afterwards.
        boolean active = equipped && DoomEquipment.armoured(player), flight = active && techRaw(player); float maxHealth = player.m_21233_(); float healthFraction = player.m_21223_() / Math.max(1, maxHealth);
        String[] attributeIds = {"minecraft:generic.max_health", "minecraft:generic.armor", "minecraft:generic.armor_toughness", "minecraft:generic.attack_damage", "minecraft:generic.knockback_resistance", "palladium:flight_speed", "palladium:levitation_speed"};
        // Attack damage is 9 (12 with armour training) only while tech works, and 2 otherwise.
        // Flight and levitation speed need the flight training and a positive charge.
        double[] values = {trained(player, "armour") ? 30 : 20, trained(player, "armour") ? 24 : 20, trained(player, "armour") ? 10 : 8, flight ? (trained(player, "armour") ? 12 : 9) : 2, .6, flight && trained(player, "flight") && bar(player, "charge") != null && bar(player, "charge").get() > 0 ? .95 : 0, flight && trained(player, "flight") && bar(player, "charge") != null && bar(player, "charge").get() > 0 ? .23 : 0};
        for (int idx = 0; idx < attributeIds.length; idx++) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(attributeIds[idx])); AttributeInstance instance = attribute == null ? null : player.m_21051_(attribute); if (instance == null) continue;
            UUID uuid = UUID.nameUUIDFromBytes(("sbs:doctor_doom/" + attributeIds[idx]).getBytes(StandardCharsets.UTF_8)); double amount = active ? values[idx] : 0; AttributeModifier modifier = instance.m_22111_(uuid); if (modifier == null || modifier.m_22218_() != amount) { instance.m_22120_(uuid); if (amount != 0) instance.m_22118_(new AttributeModifier(uuid, "Doom's armour", amount, AttributeModifier.Operation.ADDITION)); }
        }
        // Keep the same health fraction when the max health bonus changes
        if (player.m_21233_() != maxHealth) player.m_21153_(Math.min(player.m_21233_(), healthFraction * player.m_21233_()));
        // When nothing offers flight any more, an active flight is cancelled and a 60-tick effect
        // is applied to the player.
        if (FlightHandler.getAvailableFlightType(player) == FlightHandler.FlightType.NONE) {
            FlightHandler handler = ((PalladiumPlayerExtension) player).palladium$getFlightHandler();
            if (handler.getFlightType().isNotNull()) { handler.setFlightType(FlightHandler.FlightType.NONE); player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 60, 0, false, false)); }
        }
    }

    /**
     * Per-tick order: readiness, attributes, loss of sides, upkeep, repair, suns, auto-fire,
     * anchor expiry, regeneration, then a periodic sync.
     */
    static void update(ServerPlayer player) {
        // Players without the power but with the TAG compound get through here, fail ready() and
        // are cleaned up.
        if (!has(player) && !player.getPersistentData().m_128441_(TAG)) return; setup(player);
        if (!ready(player)) { cleanup(player); return; }
        CompoundTag tag = data(player); modifiers(player, true); boolean techRaw = techRaw(player), magicRaw = magicRaw(player);
        // Losing tech removes blast shots and clears mark, aegis, siphon, repair and anchor.
        // cast_until survives only if the last cast was magic. Losing magic removes the suns
        // without a refund.
        if (!techRaw) { SHOTS.removeIf(shot -> shot.owner == player && shot.kind == 0); if (!tag.m_128471_("casting_magic")) tag.m_128473_("cast_until"); tag.m_128473_("mark"); tag.m_128473_("mark_until"); tag.m_128473_("aegis"); tag.m_128473_("siphon_until"); CHANNELS.remove(player.m_20148_()); ANCHORS.remove(player.m_20148_()); } if (!magicRaw) SUNS.remove(player.m_20148_());
        // Aegis drains 3 charge every 10 ticks and drops when unpaid. Active flight drains 3
        // charge every 20 ticks; what cannot pay it is drained, so modifiers() ends the flight.
        if (tag.m_128471_("aegis") && player.f_19797_ % 10 == 0 && !pay(player, 3, 0)) tag.m_128473_("aegis"); FlightHandler handler = ((PalladiumPlayerExtension) player).palladium$getFlightHandler(); if (handler.getFlightType().isNotNull() && player.f_19797_ % 20 == 0 && !pay(player, 3, 0)) bar(player, "charge").set(0);
        Channel channel = CHANNELS.get(player.m_20148_());
        // Leaving the ground or moving more than 0.4 blocks interrupts. On completion, spend()
        // takes 20 will and sets a 300-tick cooldown, then 2 iron is consumed, 14 health restored
        // and 25 charge added. Missing iron ends the channel silently.
        if (channel != null) if (!player.m_20096_() || player.m_20182_().m_82557_(channel.start) > .16) { CHANNELS.remove(player.m_20148_()); ShowtimePower.tell(player, "Field repairs interrupted."); } else if (now(player) >= channel.until) { CHANNELS.remove(player.m_20148_()); if (materials(player, 2, 0, false) && spend(player, "repair", 0, 20, 300)) { materials(player, 2, 0, true); player.m_5634_(14); bar(player, "charge").add(25); fx(player, 8, player.m_20182_(), player.m_20182_().m_82520_(0, 2, 0), 30); } }
        Sun sun = SUNS.get(player.m_20148_());
        // An ineligible target or age over 240 ends without refund. A target beyond 40 blocks or
        // out of sight gets 12 ticks of grace, then ends with a refund. Bolts fire every 11 ticks
        // at phases 30° apart: index 0 spawns 1.5 ahead at height 2.1, index 3 directly above at
        // 3.2. Seven bolts end the invocation.
        if (sun != null) if (!eligible(player, sun.target) || now(player) - sun.created > 240) stopSuns(player, false); else if (player.m_20280_(sun.target) > 1600 || !ShowtimePower.clear(player, player.m_146892_(), sun.target.m_146892_())) { if (sun.blockedSince < 0) sun.blockedSince = now(player); if (now(player) - sun.blockedSince >= 12) { stopSuns(player, true); feedback(player, "The target escaped the invocation. 25 Will recovered."); } } else { if (sun.blockedSince >= 0) { sun.blockedSince = -1; sun.next = Math.max(sun.next, now(player) + 2); } if (now(player) >= sun.next) { int shotIndex = sun.fired++; sun.next = now(player) + 11; double yaw = player.m_146908_() * Math.PI / 180; Vec3 facing = new Vec3(Math.cos(yaw), 0, Math.sin(yaw)), side = player.m_20154_().m_82542_(1, 0, 1).m_82541_(); double phase = shotIndex * Math.PI / 6; Vec3 spawn = player.m_20182_().m_82520_(0, 2.1, 0).m_82549_(facing.m_82490_(Math.cos(phase) * 1.5)).m_82520_(0, Math.sin(phase) * 1.1, 0).m_82546_(side.m_82490_(.28)); if (!ShowtimePower.clear(player, player.m_146892_(), spawn)) spawn = player.m_146892_(); hurt(player, sun.target, trained(player, "mastery") ? 16 : 13, 6); fx(player, 4, spawn, ShowtimePower.center(sun.target), 18); fx(player, 11, ShowtimePower.center(sun.target), ShowtimePower.center(sun.target), 16); sound(player, SoundEvents.f_11874_, 1.05f); if (sun.fired >= 7) SUNS.remove(player.m_20148_()); } }
        heldWeapons(player); if (ANCHORS.containsKey(player.m_20148_()) && ANCHORS.get(player.m_20148_()).until < now(player)) ANCHORS.remove(player.m_20148_());
        // Every 20 ticks: charge regains 6 only with tech, 40 idle ticks since the last cast, no
        // aegis and no flight. Will regains 3 (5 with mastery) when magic works and no suns are
        // active.
        if (player.f_19797_ % 20 == 0) { boolean idle = now(player) - tag.m_128454_("last_cast") >= 40; if (techRaw && idle && !tag.m_128471_("aegis") && !handler.getFlightType().isNotNull()) bar(player, "charge").add(6); if (magicRaw && !SUNS.containsKey(player.m_20148_())) bar(player, "will").add(trained(player, "mastery") ? 5 : 3); }
        if (player.f_19797_ % 5 == 0) sync(player);
    }

    /**
     * suns is the count left. sun_mask sets one bit per unfired sun: after 2 fired, (127 << 2) &
     * 127 = 124. repair_progress is elapsed ticks over 60: 30 ticks elapsed gives 50.
     */
    static CompoundTag snapshot(ServerPlayer player) {
        CompoundTag tag = new CompoundTag(); boolean ready = ready(player); tag.m_128379_("active", ready); tag.m_128379_("tech", ready && techRaw(player)); tag.m_128379_("magic", ready && magicRaw(player)); tag.m_128379_("aegis", ready && data(player).m_128471_("aegis")); tag.m_128379_("casting", ready && data(player).m_128454_("cast_until") > now(player)); tag.m_128379_("sorcery", data(player).m_128471_("casting_magic")); tag.m_128379_("channel", CHANNELS.containsKey(player.m_20148_())); Sun sun = SUNS.get(player.m_20148_()); tag.m_128405_("suns", sun == null ? 0 : 7 - sun.fired); tag.m_128405_("sun_mask", sun == null ? 0 : (127 << sun.fired) & 127); tag.m_128405_("sun_age", sun == null ? 0 : (int) (now(player) - sun.created)); tag.m_128379_("sun_blocked", sun != null && sun.blockedSince >= 0); Channel channel = CHANNELS.get(player.m_20148_()); tag.m_128405_("repair_progress", channel == null ? 0 : Math.min(100, (int) (60 - channel.until + now(player)) * 100 / 60)); Anchor anchor = ANCHORS.get(player.m_20148_()); if (anchor != null) { tag.m_128347_("anchor_x", anchor.at.f_82479_); tag.m_128347_("anchor_y", anchor.at.f_82480_); tag.m_128347_("anchor_z", anchor.at.f_82481_); } LivingEntity entity = marked(player); tag.m_128405_("mark_entity", entity == null ? -1 : entity.m_19879_()); tag.m_128379_("siphon", ready && data(player).m_128454_("siphon_until") > now(player)); tag.m_128405_("bots", bots(player).size()); return tag;
    }
    static void sync(ServerPlayer player) { DoomNetwork.state(player, snapshot(player)); }
    public static void cleanup(ServerPlayer player) {
        // Non-short-circuit | ensures all three maps are cleared even once changed is true. Bots
        // are discarded and attribute modifiers removed, but clients are synced only when a map
        // entry or aegis existed.
        if (!player.getPersistentData().m_128441_(TAG)) return; boolean changed = CHANNELS.remove(player.m_20148_()) != null | SUNS.remove(player.m_20148_()) != null | ANCHORS.remove(player.m_20148_()) != null | data(player).m_128471_("aegis"); SHOTS.removeIf(shot -> shot.owner == player); for (DoomBot bot : bots(player)) bot.m_146870_(); for (String key : List.of("aegis", "cast_until", "siphon_until", "mark", "mark_until")) data(player).m_128473_(key); modifiers(player, false); if (changed) sync(player);
    }
    /**
     * Runs on the end phase for server players only.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) { if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) update(player); }
    /**
     * Iterates a copy because step() removes finished shots from SHOTS.
     */
    @SubscribeEvent public static void server(TickEvent.ServerTickEvent event) { if (event.phase == TickEvent.Phase.END) for (Shot shot : new ArrayList<>(SHOTS)) step(shot); }
    @SubscribeEvent(priority = EventPriority.HIGH) public static void hurt(LivingHurtEvent event) {
        // Any damage cancels repairs, and 6 or more breaks suns with a refund. The siphon needs an
        // eligible living attacker and a source in either tag, and is capped at 12 charge per
        // 20-tick window: a hit of 8 gains 8 charge and 4 will, and a later 7 in the same window
        // gains 4. Each gain halves the damage.
        if (event.isCanceled() || event.getAmount() <= 0 || !(event.getEntity() instanceof ServerPlayer player) || !has(player)) return; CHANNELS.remove(player.m_20148_()); if (event.getAmount() >= 6 && SUNS.containsKey(player.m_20148_())) { stopSuns(player, true); ShowtimePower.tell(player, "The incantation breaks. 25 Will recovered."); } if (!tech(player) || event.getSource().m_269533_(DamageTypeTags.f_268738_)) return; CompoundTag tag = data(player); boolean siphoning = event.getSource().m_7639_() instanceof LivingEntity entity && eligible(player, entity), fromMagic = event.getSource().m_269533_(DamageTypeTags.f_268524_) || event.getSource().m_269533_(DamageTypeTags.f_268731_);
        // Siphon gains are capped per one-second window
        if (siphoning && fromMagic && tag.m_128454_("siphon_until") > now(player)) { long window = now(player) / 20; if (tag.m_128454_("siphon_window") != window) { tag.m_128356_("siphon_window", window); tag.m_128405_("siphon_gain", 0); } int min = Math.min(12 - tag.m_128451_("siphon_gain"), (int) Math.ceil(event.getAmount())); if (min > 0) { tag.m_128405_("siphon_gain", tag.m_128451_("siphon_gain") + min); bar(player, "charge").add(min); if (magicRaw(player)) bar(player, "will").add(min / 2); event.setAmount(event.getAmount() * .5f); fx(player, 7, ShowtimePower.center(player), ShowtimePower.center(player).m_82520_(0, 1, 0), 22); } }
        // Aegis applies only to sources with a position. It costs max(4, ceil(amount × 1.7))
        // charge: a 10-point hit costs 17 and is cut to 2. Siphon halving comes first, lowering
        // this cost. If unpaid, aegis drops and full damage applies.
        if (tag.m_128471_("aegis") && event.getSource().m_7270_() != null) if (pay(player, Math.max(4, (int) Math.ceil(event.getAmount() * 1.7)), 0)) { event.setAmount(event.getAmount() * .2f); fx(player, 12, ShowtimePower.center(player), ShowtimePower.center(player).m_82549_(event.getSource().m_7270_().m_82546_(ShowtimePower.center(player)).m_82541_()), 16); } else tag.m_128473_("aegis");
    }
    /**
     * Clears in-memory leftovers from a previous session before sending the first state.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) { cleanup(player); if (has(player)) sync(player); } }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) cleanup(player); }
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) cleanup(player); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) cleanup(player); }
    /**
     * Copies the compound to the new player while dropping transient timers, so cooldowns,
     * initialization and orders carry over.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone clone) { CompoundTag tag = clone.getOriginal().getPersistentData().m_128469_(TAG).m_6426_(); for (String key : List.of("aegis", "cast_until", "siphon_until", "mark", "mark_until")) tag.m_128473_(key); clone.getEntity().getPersistentData().m_128365_(TAG, tag); }
    /**
     * Sends the tracked player's state to the observer so their visuals are correct from the first
     * frame.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking tracking) { if (tracking.getEntity() instanceof ServerPlayer player && tracking.getTarget() instanceof ServerPlayer target && has(target)) DoomNetwork.to(player, target, snapshot(target)); }
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { CHANNELS.clear(); ANCHORS.clear(); SUNS.clear(); SHOTS.clear(); }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Bare /doom prints usage help. Each subcommand casts as the command's player and returns
        // cast()'s 1 or 0.
        var builder = Commands.m_82127_("doom").executes(context -> { ShowtimePower.tell(context.getSource().m_81375_(), "Craft Doom armour (chest slot), hood (head slot) and mask (Curios Mask slot). Technology requires the worn armour; sorcery works without it. Doom commands science and sorcery. Hold Gauntlet Discharge or Balefire to fire repeatedly. Move and use the gauntlet during Seven Suns; press it again to cancel. Press Field Reconstruction again to cancel repairs. Bind spells in Palladium. Doombots need 4 iron + redstone. Orders switches escort/hold; Mark selects an enemy; Decoy exchanges places. Recall sets a ten-second chronal address. Dismiss ends active constructs."); return 1; });
        for (String action : ACTIONS) builder.then(Commands.m_82127_(action).executes(context -> cast(context.getSource().m_81375_(), action)));
        event.getDispatcher().register(builder);
    }
}
