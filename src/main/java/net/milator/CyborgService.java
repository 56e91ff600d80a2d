/*
 * Runs the server side of the Cyborg power, built on Palladium power holders. Persistent progress
 * (infection, heat, cooldowns, timers) lives in a "sbs_cyborg" tag on each player, while resist
 * counters and the dirty set live in static UUID-keyed maps that are lost on restart. Commands and
 * other callers go through cast, which gates each action by readiness, unlocked skill and
 * integration stage, then pays energy, heat and cooldown through spend. Each player tick runs
 * advance, which grows infection, updates energy, schedules and drives the rogue "defence
 * takeover", and resolves grapples and delayed missiles. State changes are pushed to clients
 * through sync and snapshot.
 */
package net.milator;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Server authority for the Cyborg power. */
@Mod.EventBusSubscriber(modid = "sbs")
public final class CyborgService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "cyborg");
    /**
     * Every entry becomes a "/cyborg <action>" subcommand and is accepted by allowed; "override"
     * is in the set but cast handles it before allowed is checked.
     */
    public static final Set<String> ACTIONS = Set.of("cannon", "sonic", "scatter", "grapple", "jets", "shield", "emp", "missiles", "boom", "repair", "interface", "scan", "stabilize", "override", "overclock");
    /**
     * Consecutive sneaking ticks counted by resist during a rogue episode; it resets to 0 on a
     * non-sneaking tick or when input goes stale in rogueTick.
     */
    static final Map<UUID, Integer> RESIST = new HashMap<>();
    /**
     * Timestamp (from now) of the player's last resist call; rogueTick treats a gap above 4 ticks
     * as released input.
     */
    static final Map<UUID, Long> INPUT = new HashMap<>();
    /**
     * The player tick count at the last accepted resist call, so each tick is counted at most once
     * even if resist is called several times.
     */
    static final Map<UUID, Integer> RESIST_TICK = new HashMap<>();
    static final Map<UUID, UUID> TARGET = new HashMap<>();
    /**
     * Players who were ready on some tick; clear syncs only when it removes the player from here,
     * so losing readiness sends one update rather than one per tick.
     */
    static final Set<UUID> DIRTY = new HashSet<>();
    /**
     * Order must match the value array built in stats, which is indexed in parallel with this one.
     */
    static final String[] ATTRS = {"minecraft:generic.armor", "minecraft:generic.armor_toughness", "minecraft:generic.attack_damage", "minecraft:generic.knockback_resistance", "palladium:flight_speed"};

    /**
     * Name-based UUID, so each attribute gets the same modifier id on every call and stats or
     * clear can find, replace or remove the earlier modifier instead of stacking a new one.
     */
    static UUID modifier(String attribute) { return UUID.nameUUIDFromBytes(("sbs.cyborg." + attribute).getBytes(StandardCharsets.UTF_8)); }
    /**
     * Tick clock used for every "_until", "_at", cooldown and "next_rogue" timestamp in the data
     * tag; all comparisons assume values come from here.
     */
    static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }
    /**
     * Creates the empty "sbs_cyborg" compound on first access, so callers never see a missing tag
     * and can read absent keys as their defaults.
     */
    public static CompoundTag data(Player player) { var root = player.getPersistentData(); if (!root.m_128441_("sbs_cyborg")) root.m_128365_("sbs_cyborg", new CompoundTag()); return root.m_128469_("sbs_cyborg"); }
    /**
     * Yields null while Dampening blocks the power or the holder is absent, which makes every
     * downstream check (trained, meter, ready) fail.
     */
    public static IPowerHolder holder(Player player) { return Dampening.blocked(player, POWER) ? null : PowerManager.getPowerHandler(player).map(h -> (IPowerHolder) h.getPowerHolders().get(POWER)).orElse(null); }
    static boolean trained(Player player, String id) { var h = holder(player); return h != null && h.getAbilities().get(id) != null && h.getAbilities().get(id).isUnlocked(); }
    static EnergyBar meter(Player player) { var h = holder(player); return h == null ? null : h.getEnergyBars().get("cell"); }
    /**
     * Thresholds on the stored infection percent: 0–19.99 is stage 1, 20–49.99 stage 2, 50–99.99
     * stage 3, 100 stage 4; e.g. 49.9 gives stage 2.
     */
    public static int stage(Player player) { float i = data(player).m_128457_("infection"); return i >= 100 ? 4 : i >= 50 ? 3 : i >= 20 ? 2 : 1; }
    /**
     * Single gate for all powers and ticking: needs a holder with "infection" unlocked and none of
     * the Deadman, Manchester, Compress or Statue services holding the player, plus the
     * player-state checks that open the chain.
     */
    static boolean ready(ServerPlayer player) { return player.m_6084_() && !player.m_5833_() && holder(player) != null && trained(player, "infection") && !DeadmanService.controlled(player) && !DeadmanService.possessing(player) && !DeadmanGhost.active(player) && !ManchesterService.locked(player) && !CompressService.captured(player) && !StatueService.active(player) && !player.m_20159_() && !player.m_5803_(); }
    /**
     * True only inside the window beginRogue opens: after "rogue_at" and before "rogue_until".
     * During the first 40 ticks of an episode this is false, so the player still controls
     * themselves but can already resist.
     */
    public static boolean autopilot(ServerPlayer player) { return ready(player) && data(player).m_128454_("rogue_until") > now(player) && data(player).m_128454_("rogue_at") <= now(player); }

    /**
     * With hostileOnly set (rogue mode) players are always rejected; otherwise another player
     * qualifies only under the server and team checks on the player branch and when not a ghost.
     * Owned pets, villagers, armor stands and Deadman-controlled entities are excluded in both
     * modes.
     */
    static boolean eligible(ServerPlayer owner, LivingEntity entity, boolean hostileOnly) {
        if (entity == owner || !entity.m_6084_() || entity.m_213877_() || entity.m_5833_() || entity.m_20147_() || entity instanceof ArmorStand) return false;
        if (owner.m_7307_(entity) || entity.m_7307_(owner)) return false;
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null || entity instanceof AbstractVillager || DeadmanService.controlled(entity)) return false;
        if (entity instanceof ServerPlayer other) return !hostileOnly && !other.m_7500_() && owner.f_8924_.m_129799_() && owner.m_7099_(other) && !DeadmanGhost.active(other);
        return entity instanceof Mob;
    }
    static void tell(ServerPlayer player, String text) { player.m_5661_(Component.m_237113_("[Cyborg] " + text), true); }

    /**
     * Grants the power once: fails if natural rules deny it, the player already has it, wears an
     * inhibitor, or the power is not loaded. The "seeded" flag keeps infection from being reset on
     * a second grant.
     */
    public static boolean awaken(ServerPlayer player) {
        if (!ServerPowerRules.natural(player, POWER)) return false;
        if (SuperpowerUtil.hasSuperpower(player, POWER) || InhibitorService.wearing(player) || PowerManager.getInstance(player.m_9236_()).getPower(POWER) == null) return false;
        var powers = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player)); powers.add(POWER); SuperpowerUtil.setSuperpowerIds(player, powers);
        var d = data(player); if (!d.m_128471_("seeded")) { d.m_128350_("infection", 0f); d.m_128379_("seeded", true); }
        d.m_128356_("next_rogue", now(player) + delay(player));
        tell(player, "Foreign hardware detected. Your right arm is changing. Bind your weapons in Palladium; sneak for two seconds to resist a defence takeover."); sync(player); return true;
    }
    /**
     * Time until the next takeover: a base of 24000 ticks plus a random term, doubled when
     * "humanity" is unlocked.
     */
    static long delay(ServerPlayer player) { return (trained(player, "humanity") ? 2L : 1L) * (24000L + player.m_217043_().m_188503_(24001)); }
    /**
     * Minimum integration stage per action; anything not listed, such as cannon, sonic, interface
     * or scan, works from stage 1.
     */
    static int required(String action) { return switch (action) { case "jets", "emp", "missiles" -> 3; case "boom", "overclock" -> 4; case "scatter", "grapple", "shield", "repair" -> 2; default -> 1; }; }
    /**
     * Sonic has no own ability; it is unlocked by the "cannon" ability.
     */
    static String skill(String action) { return action.equals("sonic") ? "cannon" : action; }
    /**
     * Checks energy and the per-action "cd_" timestamp before charging anything, so a failed check
     * changes nothing. Heat is capped at 100, e.g. 95 + 14 stores 100. The cooldown length is
     * passed through MutationService.cooldown first.
     */
    static boolean spend(ServerPlayer player, String action, int cost, int cooldown, int heat) {
        var energy = meter(player); if (energy == null || energy.get() < cost || now(player) < data(player).m_128454_("cd_" + action)) return false;
        energy.add(-cost); data(player).m_128356_("cd_" + action, now(player) + MutationService.cooldown(player, cooldown)); data(player).m_128350_("heat", Math.min(100f, data(player).m_128457_("heat") + heat)); return true;
    }
    /**
     * Compares the "<id>_until" timestamp with tick; a missing key reads as 0, so the timer counts
     * as inactive.
     */
    static boolean active(Player player, String id, long tick) { return data(player).m_128454_(id + "_until") > tick; }
    static boolean allowed(ServerPlayer player, String action) { return ACTIONS.contains(action) && ready(player) && trained(player, skill(action)) && stage(player) >= required(action); }

    /**
     * Returns 1 on success and 0 otherwise, which also serves as the command result. Override
     * bypasses allowed and autopilot, because it must work while the takeover runs; it succeeds
     * only if an episode was active. Every other action is refused during autopilot.
     */
    public static int cast(ServerPlayer player, String action) {
        if (action.equals("override")) { if (!ready(player) || !trained(player, "override")) return 0; return endRogue(player, true) ? 1 : 0; }
        if (!allowed(player, action) || autopilot(player)) return 0;
        var d = data(player); long t = now(player);
        // Cannon is a free toggle with no energy or cooldown; snapshot shows it while the flag or
        // a timed "cannon" deployment is on.
        if (action.equals("cannon")) { d.m_128379_("cannon", !d.m_128471_("cannon")); sound(player, SoundEvents.f_12312_, .8f); sync(player); return 1; }
        // Only switching jets on costs energy; switching off is free and skips stats, so the
        // flight speed bonus lingers until the next 20-tick advance. The previous flight type is
        // saved for clear to restore, and stats runs after the flag flips so the jet bonus is
        // applied.
        if (action.equals("jets")) { boolean on = d.m_128471_("jets"); if (!on && !spend(player, action, 8, 10, 0)) return 0; d.m_128379_("jets", !on); var flight = ((PalladiumPlayerExtension) player).palladium$getFlightHandler(); if (on) flight.setFlightType(FlightHandler.FlightType.NONE); else { d.m_128359_("flight_before", flight.getFlightType().name()); stats(player); flight.setFlightType(FlightHandler.FlightType.NORMAL); } sync(player); return 1; }
        if (action.equals("sonic") || action.equals("scatter")) {
            // Sonic costs 10 energy, 12-tick cooldown and 5 heat; scatter costs 26, 60 and 14.
            // Both show the cannon for 30 ticks.
            if (!spend(player, action, action.equals("sonic") ? 10 : 26, action.equals("sonic") ? 12 : 60, action.equals("sonic") ? 5 : 14)) return 0; deploy(player, "cannon", 30);
            var origin = player.m_146892_(); var end = NovaService.aim(player, action.equals("sonic") ? 40.0 : 18.0);
            // Sonic deals 21 instead of 14 only when overclock is both unlocked and running.
            if (action.equals("sonic")) shoot(player, origin, end, trained(player, "overclock") && active(player, "overclock", t) ? 21f : 14f, false);
            else { for (var target : near(player, 18, false)) if (target.m_146892_().m_82546_(origin).m_82541_().m_82526_(player.m_20154_()) > .9) { target.m_6469_(player.m_269291_().m_269075_(player), 17f); target.m_147240_(1.3, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_()); } effect(player, "scatter", origin, end, 16); }
            sound(player, SoundEvents.f_215771_, 1.25f); sync(player); return 1;
        }
        // The block raycast runs before spend, so missing a block costs nothing. The hit point is
        // stored as gx/gy/gz for advance to pull toward during the next 45 ticks.
        if (action.equals("grapple")) { var hit = player.m_9236_().m_45547_(new ClipContext(player.m_146892_(), player.m_146892_().m_82549_(player.m_20154_().m_82490_(24.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)); if (hit.m_6662_() != HitResult.Type.BLOCK || !spend(player, action, 14, 80, 4)) return 0; d.m_128347_("gx", hit.m_82450_().f_82479_); d.m_128347_("gy", hit.m_82450_().f_82480_); d.m_128347_("gz", hit.m_82450_().f_82481_); d.m_128356_("grapple_until", t + 45); deploy(player, "tool", 45); effect(player, "grapple", player.m_146892_(), hit.m_82450_(), 45); sound(player, SoundEvents.f_11745_, 1.3f); sync(player); return 1; }
        // A second use while active drops the shield early with no refund. A new shield absorbs up
        // to 60 points over 120 ticks, tracked in "shield_hp" by hurt.
        if (action.equals("shield")) { if (active(player, "shield", t)) { d.m_128473_("shield_until"); sync(player); return 1; } if (!spend(player, action, 20, 240, 8)) return 0; d.m_128356_("shield_until", t + 120); d.m_128350_("shield_hp", 60); effect(player, "shield", player.m_20182_(), player.m_20182_(), 120); sound(player, SoundEvents.f_11736_, 1.5f); sync(player); return 1; }
        // Energy is spent only when at least one target is within 9 blocks. Each target takes 10
        // damage and two 80-tick effects, and a Mob's m_6710_ gets null.
        if (action.equals("emp")) { var targets = near(player, 9, false); if (targets.isEmpty() || !spend(player, action, 35, 240, 16)) return 0; for (var target : targets) { target.m_6469_(player.m_269291_().m_269104_(player, player), 10f); target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 3)); target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1)); if (target instanceof Mob mob) mob.m_6710_(null); } deploy(player, "pod", 32); effect(player, "emp", player.m_20182_().m_82520_(0, 1, 0), player.m_20182_(), 28); sound(player, SoundEvents.f_11738_, .8f); sync(player); return 1; }
        // Up to four nearest targets each get a slot "missile0".."missile3" holding their UUID and
        // an impact time 12 + 3i ticks away (slot 3 lands at t+21); advance resolves them. A new
        // volley overwrites any pending slots.
        if (action.equals("missiles")) { var targets = near(player, 28, false); if (targets.isEmpty() || !spend(player, action, 40, 180, 20)) return 0; deploy(player, "pod", 45); for (int i = 0; i < Math.min(4, targets.size()); i++) { var target = targets.get(i); var idata = new CompoundTag(); idata.m_128362_("target", target.m_20148_()); idata.m_128356_("at", t + 12 + i * 3L); d.m_128365_("missile" + i, idata); effect(player, "missile", player.m_20182_().m_82520_(0, 1.7, 0), target.m_146892_(), 12 + i * 3); } sound(player, SoundEvents.f_11932_, .8f); sync(player); return 1; }
        // Teleports to the top face of the block looked at within 48 blocks, only if destination
        // finds a safe spot, and zeroes f_19789_ after the move.
        if (action.equals("boom")) { var target = destination(player); if (target == null || !spend(player, action, 50, 300, 20)) return 0; var from = player.m_20182_(); deploy(player, "pod", 24); player.m_8999_(player.m_284548_(), target.f_82479_, target.f_82480_, target.f_82481_, player.m_146908_(), player.m_146909_()); player.f_19789_ = 0; effect(player, "boom", from, target, 26); sound(player, SoundEvents.f_11852_, .55f); sync(player); return 1; }
        // Works when health is below max or the held item is damaged, and needs one iron item in
        // the inventory. It heals 6 and reduces held item damage by 80, floored at 0.
        if (action.equals("repair")) { var held = player.m_21205_(); boolean iron = held.m_41763_() && held.m_41773_() > 0; if ((player.m_21223_() >= player.m_21233_() && !iron) || !hasIron(player) || !spend(player, action, 25, 200, 8)) return 0; consumeIron(player); player.m_5634_(6); if (iron) held.m_41721_(Math.max(0, held.m_41773_() - 80)); deploy(player, "tool", 40); effect(player, "repair", player.m_20182_(), player.m_20182_(), 35); sound(player, SoundEvents.f_11671_, 1.4f); sync(player); return 1; }
        if (action.equals("interface")) {
            var hit = player.m_9236_().m_45547_(new ClipContext(player.m_146892_(), player.m_146892_().m_82549_(player.m_20154_().m_82490_(8.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // Only levers and buttons within 8 blocks, and only with an empty main hand; energy is
            // spent before the Forge event is posted.
            if (hit.m_6662_() != HitResult.Type.BLOCK || !(player.m_9236_().m_8055_(hit.m_82425_()).m_60734_() instanceof LeverBlock || player.m_9236_().m_8055_(hit.m_82425_()).m_60734_() instanceof ButtonBlock) || !player.m_21205_().m_41619_()) return 0; if (!spend(player, action, 4, 20, 0)) return 0;
            // If another handler cancels or denies the click, or a permission check fails, the 4
            // energy is refunded; the cooldown set by spend stays.
            var event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, hit.m_82425_(), hit); MinecraftForge.EVENT_BUS.post(event); if (event.isCanceled() || event.getUseBlock() == Event.Result.DENY || player.m_5833_() || !player.m_36326_() || !player.m_9236_().m_7966_(player, hit.m_82425_())) { meter(player).add(4); return 0; }
            player.m_284548_().m_8055_(hit.m_82425_()).m_60664_(player.m_9236_(), player, InteractionHand.MAIN_HAND, hit); deploy(player, "tool", 25); effect(player, "interface", player.m_146892_(), hit.m_82450_(), 16); sync(player); return 1;
        }
        // Unlike emp and missiles, scan charges even with no contacts. Markers for up to 8 nearest
        // contacts go only to the caster, and the message reports the nearest one's rounded
        // health.
        if (action.equals("scan")) { if (!spend(player, action, 8, 100, 0)) return 0; var targets = near(player, 24, false); for (int i = 0; i < Math.min(8, targets.size()); i++) CyborgNetwork.privateEffect(player, targets.get(i).m_19879_(), "scan", player.m_146892_(), targets.get(i).m_146892_(), 80); tell(player, targets.isEmpty() ? "No living contacts in scanner range." : targets.size() + " contacts. Nearest: " + targets.get(0).m_7755_().getString() + ", " + Math.round(targets.get(0).m_21223_()) + " health."); d.m_128356_("scan_until", t + 80); sync(player); return 1; }
        // Clears heat, pauses infection growth and takeovers for 1200 ticks, pushes the next
        // takeover to at least 12000 ticks away, and ends a running episode without the
        // manual-override energy penalty.
        if (action.equals("stabilize")) { if (!spend(player, action, 30, 1200, 0)) return 0; d.m_128350_("heat", 0); d.m_128356_("stable_until", t + 1200); d.m_128356_("next_rogue", Math.max(d.m_128454_("next_rogue"), t + 12000)); endRogue(player, false); effect(player, "vent", player.m_20182_(), player.m_20182_(), 30); sound(player, SoundEvents.f_11937_, .7f); sync(player); return 1; }
        // For 160 ticks sonic and missiles hit harder, but advance stops energy regeneration while
        // it lasts.
        if (action.equals("overclock")) { if (!spend(player, action, 60, 2400, 40)) return 0; d.m_128356_("overclock_until", t + 160); deploy(player, "pod", 160); deploy(player, "cannon", 160); effect(player, "overclock", player.m_20182_(), player.m_20182_(), 160); sound(player, SoundEvents.f_11739_, .6f); sync(player); return 1; }
        return 0;
    }
    /**
     * Only sets a visibility timer read by snapshot; it has no gameplay effect.
     */
    static void deploy(ServerPlayer player, String part, int duration) { data(player).m_128356_(part + "_until", now(player) + duration); }
    /**
     * In rogue mode any eligible Mob counts, passive ones included, but never players; otherwise
     * only Monsters and eligible players. Results are limited to a true sphere of range, must pass
     * m_142582_, and are sorted nearest first.
     */
    static List<LivingEntity> near(ServerPlayer player, int range, boolean rogue) {
        var list = player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range), e -> eligible(player, e, rogue) && (rogue || e instanceof Monster || e instanceof ServerPlayer) && player.m_20280_(e) <= range * range && player.m_142582_(e));
        list.sort(Comparator.comparingDouble(player::m_20280_)); return list;
    }
    static void shoot(ServerPlayer owner, Vec3 from, Vec3 end, float damage, boolean rogue) {
        // Starting best at the full segment length squared means only hits within the segment
        // qualify; the nearest box intersection wins.
        LivingEntity hit = null; double best = from.m_82557_(end);
        for (var target : owner.m_284548_().m_6443_(LivingEntity.class, new AABB(from, end).m_82400_(.4), e -> eligible(owner, e, rogue))) { var clip = target.m_20191_().m_82400_(.15).m_82371_(from, end); if (clip.isPresent() && from.m_82557_(clip.get()) <= best) { hit = target; best = from.m_82557_(clip.get()); } }
        // Knockback applies only when the hurt call returns true. The beam is drawn to the
        // victim's eyes, or to the original end on a miss.
        if (hit != null) { end = hit.m_146892_(); if (hit.m_6469_(owner.m_269291_().m_269075_(owner), damage)) hit.m_147240_(.65, owner.m_20185_() - hit.m_20185_(), owner.m_20189_() - hit.m_20189_()); }
        effect(owner, "sonic", muzzle(owner), end, 12);
    }
    /**
     * Offsets 0.3 sideways toward the main arm, 0.23 down and 0.45 forward from the eyes, so beams
     * start at the arm cannon, not the face.
     */
    static Vec3 muzzle(ServerPlayer owner) { double yaw = Math.toRadians(owner.m_146908_()); double side = owner.m_5737_() == HumanoidArm.RIGHT ? -.3 : .3; return owner.m_146892_().m_82520_(Math.cos(yaw) * side, -.23, Math.sin(yaw) * side).m_82549_(owner.m_20154_().m_82490_(.45)); }
    /**
     * Accepts only an upward face, lifted 0.02 so the moved box does not start inside the block.
     */
    static Vec3 destination(ServerPlayer player) { var hit = player.m_9236_().m_45547_(new ClipContext(player.m_146892_(), player.m_146892_().m_82549_(player.m_20154_().m_82490_(48.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)); if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP) return null; var point = hit.m_82450_().m_82520_(0, .02, 0); return safe(player, point) ? point : null; }
    /**
     * Moves the player's box to the point and requires a loaded block below, the box inside the
     * world border, no collisions, the m_46855_ check false, a sturdy top face below, and a block
     * other than four excluded types.
     */
    static boolean safe(ServerPlayer player, Vec3 point) { var box = player.m_20191_().m_82383_(point.m_82546_(player.m_20182_())); var below = BlockPos.m_274446_(point.m_82520_(0, -.06, 0)); var bs = player.m_9236_().m_8055_(below); return player.m_9236_().m_46805_(below) && player.m_9236_().m_6857_().m_61935_(box) && player.m_9236_().m_45756_(player, box) && !player.m_9236_().m_46855_(box) && bs.m_60783_(player.m_9236_(), below, Direction.UP) && !bs.m_60713_(Blocks.f_50450_) && !bs.m_60713_(Blocks.f_50683_) && !bs.m_60713_(Blocks.f_50684_) && !bs.m_60713_(Blocks.f_50128_); }
    static boolean hasIron(Player player) { return player.m_150109_().m_18947_(Items.f_42416_) > 0; }
    /**
     * Removes exactly one iron from the first matching slot.
     */
    static void consumeIron(Player player) { for (int i = 0; i < player.m_150109_().m_6643_(); i++) { var s = player.m_150109_().m_8020_(i); if (s.m_150930_(Items.f_42416_)) { s.m_41774_(1); return; } } }
    static void sound(ServerPlayer player, SoundEvent sound, float pitch) { player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, .6f, pitch); }
    static void effect(ServerPlayer player, String kind, Vec3 from, Vec3 to, int duration) { CyborgNetwork.effect(player, -1, kind, from, to, duration); }
    /**
     * Bonuses scale with stage s: armor 4s, toughness s, attack 2s, knockback resistance 0.12s,
     * plus 0.8 flight speed at stage 3+ with jets on; e.g. stage 3 with jets gives 12, 3, 6, 0.36,
     * 0.8. A modifier already holding the right amount is left alone. When not ready s is 0, so
     * every modifier is removed and none re-added.
     */
    static void stats(ServerPlayer player) { int s = ready(player) ? stage(player) : 0; var d = data(player); double[] v = {s * 4d, s * 1d, s * 2d, s * .12d, s >= 3 && d.m_128471_("jets") ? .8d : 0d}; for (int i = 0; i < ATTRS.length; i++) { var attr = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(ATTRS[i])); var inst = attr == null ? null : player.m_21051_(attr); if (inst == null) continue; var mod = inst.m_22111_(modifier(ATTRS[i])); if (mod != null && mod.m_22218_() == v[i]) continue; inst.m_22120_(modifier(ATTRS[i])); if (v[i] != 0) inst.m_22118_(new AttributeModifier(modifier(ATTRS[i]), "Cyborg frame", v[i], AttributeModifier.Operation.ADDITION)); } }

    /**
     * Refuses when the player is flying with jets, away from their base menu, in an unsafe spot,
     * below stage 2, or has no rogue target within 12 blocks. On success it gives a 40-tick
     * warning before autopilot and runs control until tick 140, so autopilot lasts 100 ticks.
     */
    static boolean beginRogue(ServerPlayer player) { if (!ready(player) || player.m_7500_() || player.f_36096_ != player.f_36095_ || player.m_6117_() || data(player).m_128471_("jets") || !safe(player, player.m_20182_()) || stage(player) < 2 || near(player, 12, true).isEmpty()) return false; var d = data(player); d.m_128356_("rogue_at", now(player) + 40); d.m_128356_("rogue_until", now(player) + 140); d.m_128356_("next_rogue", now(player) + delay(player)); RESIST.put(player.m_20148_(), 0); tell(player, "DEFENCE PROCESS WAKING. Hold sneak or use Manual Override."); sound(player, SoundEvents.f_12170_.m_203334_(), .6f); sync(player); return true; }
    /**
     * Returns false when no episode exists, which makes override fail and lets clear call it
     * harmlessly every tick. Velocity is zeroed so autopilot motion does not carry over. A manual
     * override drains up to 20 energy, never below zero.
     */
    static boolean endRogue(ServerPlayer player, boolean manual) { var d = data(player); if (!d.m_128441_("rogue_until")) return false; d.m_128473_("rogue_at"); d.m_128473_("rogue_until"); d.m_128356_("next_rogue", Math.max(d.m_128454_("next_rogue"), now(player) + delay(player))); RESIST.remove(player.m_20148_()); INPUT.remove(player.m_20148_()); RESIST_TICK.remove(player.m_20148_()); TARGET.remove(player.m_20148_()); player.m_20256_(Vec3.f_82478_); if (manual) { var energy = meter(player); if (energy != null) energy.add(-Math.min(20, energy.get())); tell(player, "Manual control restored."); } sync(player); return true; }
    /**
     * Needs 40 counted sneaking ticks, or 20 with "humanity", so about two seconds at 20 ticks per
     * second; one non-sneaking tick restarts the count.
     */
    public static void resist(ServerPlayer player, boolean sneaking) { if (!ready(player) || !data(player).m_128441_("rogue_until")) return; if (RESIST_TICK.getOrDefault(player.m_20148_(), -1) == player.f_19797_) return; RESIST_TICK.put(player.m_20148_(), player.f_19797_); INPUT.put(player.m_20148_(), now(player)); if (sneaking) RESIST.merge(player.m_20148_(), 1, Integer::sum); else RESIST.put(player.m_20148_(), 0); if (RESIST.getOrDefault(player.m_20148_(), 0) >= (trained(player, "humanity") ? 20 : 40)) endRogue(player, false); }
    static void rogueTick(ServerPlayer player) {
        // This expiry check runs before the autopilot check, so episodes also end while still in
        // the warning window.
        var d = data(player); if (now(player) >= d.m_128454_("rogue_until")) { endRogue(player, false); return; }
        // Stale input (no resist call within 4 ticks) zeroes the count, so releasing input stops
        // progress even if resist is not called. Firing happens only on ticks divisible by 20.
        if (!autopilot(player)) return; if (!INPUT.containsKey(player.m_20148_()) || now(player) - INPUT.get(player.m_20148_()) > 4) RESIST.put(player.m_20148_(), 0); if (now(player) % 20 != 0) return;
        var list = near(player, 12, true); if (list.isEmpty()) { endRogue(player, false); return; }
        // Targets are picked at random among nearby mobs, not the nearest; with no mob left the
        // episode ends early.
        var target = list.get(player.m_217043_().m_188503_(list.size())); TARGET.put(player.m_20148_(), target.m_20148_());
        // Yaw = atan2(-dx, dz) and pitch = -asin(dy) in degrees from the unit eye-to-eye vector,
        // sent through f_8906_ with the position unchanged, so only the view turns.
        var delta = target.m_146892_().m_82546_(player.m_146892_()).m_82541_(); float yaw = (float) (Math.atan2(-delta.f_82479_, delta.f_82481_) * 180 / Math.PI); float pitch = (float) (-Math.asin(delta.f_82480_) * 180 / Math.PI); player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, pitch);
        deploy(player, "cannon", 25); shoot(player, player.m_146892_(), target.m_146892_(), 4f, true); sync(player);
    }
    public static void advance(ServerPlayer player) {
        // When not ready, clear runs every tick; it is cheap because endRogue returns early, and
        // DIRTY keeps it to one sync.
        var d = data(player); if (!ready(player)) { clear(player); return; } long t = now(player);
        // Runs once per data tag: fills the "cell" bar and schedules the first takeover.
        if (!d.m_128471_("initialized")) { var bar = meter(player); if (bar != null) bar.set(bar.getMax()); d.m_128379_("initialized", true); d.m_128356_("next_rogue", t + delay(player)); }
        // Every 20 ticks infection grows by 0.05 (0.025 with humanity) times (1 + heat/150), e.g.
        // heat 75 gives 0.075, and heat cools by 3. At zero heat, reaching stage 2 takes 400
        // cycles, 8000 ticks. Jets drain 4 energy and switch off at 0; otherwise 4 regenerates
        // unless overclocked. An active shield drains another 4 and drops at 0.
        if (t % 20 == 0) { int old = stage(player); float heat = d.m_128457_("heat"); if (!active(player, "stable", t) && !player.m_7500_()) d.m_128350_("infection", Math.min(100f, d.m_128457_("infection") + (trained(player, "humanity") ? .025f : .05f) * (1f + heat / 150f))); d.m_128350_("heat", Math.max(0f, heat - 3f)); if (stage(player) != old) { tell(player, switch (stage(player)) { case 2 -> "Integration II: chest reactor and second arm online."; case 3 -> "Integration III: legs and jump jets online."; default -> "Integration IV: full frame. The face is still yours."; }); sound(player, SoundEvents.f_12312_, .6f); } var bar = meter(player); if (bar != null) { if (d.m_128471_("jets")) { bar.add(-4); if (bar.get() <= 0) { d.m_128379_("jets", false); ((PalladiumPlayerExtension) player).palladium$getFlightHandler().setFlightType(FlightHandler.FlightType.NONE); } } else bar.add(active(player, "overclock", t) ? 0 : 4); if (active(player, "shield", t)) { bar.add(-4); if (bar.get() <= 0) d.m_128473_("shield_until"); } } stats(player); sync(player); }
        if (d.m_128441_("rogue_until")) rogueTick(player);
        else if (t >= d.m_128454_("next_rogue") && stage(player) >= 2 && !active(player, "stable", t) && !beginRogue(player)) d.m_128356_("next_rogue", t + 1200);
        // The pull ends on sneaking, on f_19862_, or within 2 blocks of the anchor. Until then
        // velocity is set to 0.65 toward it each tick and f_19789_ is zeroed.
        if (active(player, "grapple", t)) { if (player.m_6144_() || player.f_19862_) d.m_128473_("grapple_until"); else { var pull = new Vec3(d.m_128459_("gx"), d.m_128459_("gy"), d.m_128459_("gz")).m_82546_(player.m_146892_()); if (pull.m_82553_() < 2) d.m_128473_("grapple_until"); else { player.m_20256_(pull.m_82541_().m_82490_(.65)); player.f_19864_ = true; player.f_19789_ = 0; } } }
        // Each slot is removed before it resolves, so a missile fires at most once. The target
        // must still be loaded, eligible, within 32 blocks (1024 squared) and pass m_142582_, or
        // the missile is lost silently.
        for (int i = 0; i < 4; i++) { String key = "missile" + i; if (d.m_128441_(key)) { var m = d.m_128469_(key); if (t >= m.m_128454_("at")) { d.m_128473_(key); if (player.m_284548_().m_8791_(m.m_128342_("target")) instanceof LivingEntity target && eligible(player, target, false) && player.m_20280_(target) <= 1024 && player.m_142582_(target)) { target.m_6469_(player.m_269291_().m_269075_(player), active(player, "overclock", t) ? 18f : 12f); effect(player, "impact", target.m_146892_(), target.m_20182_(), 18); sound(player, SoundEvents.f_11913_, 1.6f); } } } }
    }
    /** Packs the visible frame parts into bit flags for the client. */
    public static CyborgNetwork.State snapshot(ServerPlayer player) { var d = data(player); long t = now(player); int flags = (d.m_128471_("cannon") || active(player, "cannon", t) ? 1 : 0) | (d.m_128471_("jets") ? 2 : 0) | (active(player, "shield", t) ? 4 : 0) | (active(player, "pod", t) ? 8 : 0) | (active(player, "tool", t) ? 16 : 0) | (active(player, "scan", t) ? 32 : 0) | (active(player, "overclock", t) ? 64 : 0) | (active(player, "grapple", t) ? 128 : 0); return new CyborgNetwork.State(player.m_19879_(), ready(player) ? stage(player) : 0, flags, Math.round(d.m_128457_("infection") * 10), Math.round(d.m_128457_("heat")), d.m_128441_("rogue_until") ? autopilot(player) ? 2 : 1 : 0); }
    static void sync(ServerPlayer player) { CyborgNetwork.state(player, snapshot(player)); }
    /**
     * Turns jets off and restores the saved flight type only if it and the player's available type
     * are non-null; an unrecognized stored name falls back to NONE. The "cannon" toggle,
     * cooldowns, infection and heat survive.
     */
    static void clear(ServerPlayer player) { var d = data(player); endRogue(player, false); if (d.m_128471_("jets")) { d.m_128379_("jets", false); var flight = ((PalladiumPlayerExtension) player).palladium$getFlightHandler(); try { var old = FlightHandler.FlightType.valueOf(d.m_128461_("flight_before")); flight.setFlightType(old.isNotNull() && FlightHandler.getAvailableFlightType(player).isNotNull() ? old : FlightHandler.FlightType.NONE); } catch (IllegalArgumentException invalid) { flight.setFlightType(FlightHandler.FlightType.NONE); } } for (var key : new String[]{"shield_until", "grapple_until", "overclock_until", "pod_until", "tool_until", "cannon_until", "missile0", "missile1", "missile2", "missile3"}) d.m_128473_(key); for (var attr : ATTRS) { var a = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(attr)); if (a != null && player.m_21051_(a) != null) player.m_21051_(a).m_22120_(modifier(attr)); } if (DIRTY.remove(player.m_20148_())) sync(player); }

    /**
     * Only the END phase of server players is handled. Marking ready players dirty before advance
     * lets clear sync once when readiness is lost.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) { if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) { if (ready(player)) DIRTY.add(player.m_20148_()); advance(player); } }
    /**
     * Skips damage with either of the two listed tags. The shield absorbs 80% of each hit up to
     * its remaining points, e.g. 20 damage against 60 points blocks 16, passes 4 and leaves 44.
     */
    @SubscribeEvent public static void hurt(LivingHurtEvent event) { if (!(event.getEntity() instanceof ServerPlayer player) || !ready(player) || event.getSource().m_269533_(DamageTypeTags.f_268738_) || event.getSource().m_269533_(DamageTypeTags.f_268490_)) return; var d = data(player); if (!active(player, "shield", now(player))) return; float block = Math.min(event.getAmount() * .8f, d.m_128457_("shield_hp")); d.m_128350_("shield_hp", d.m_128457_("shield_hp") - block); event.setAmount(event.getAmount() - block); if (d.m_128457_("shield_hp") <= 0) { d.m_128473_("shield_until"); sync(player); } effect(player, "impact", player.m_146892_(), player.m_20182_(), 10); }
    /**
     * From stage 3, fall damage is scaled to a quarter of whatever multiplier earlier handlers
     * left.
     */
    @SubscribeEvent public static void fall(LivingFallEvent event) { if (event.getEntity() instanceof ServerPlayer player && ready(player) && stage(player) >= 3) event.setDamageMultiplier(event.getDamageMultiplier() * .25f); }
    /**
     * After reset, a takeover can come no sooner than 6000 ticks after login.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) { clear(player); data(player).m_128356_("next_rogue", Math.max(data(player).m_128454_("next_rogue"), now(player) + 6000)); sync(player); } }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) clear(player); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) { clear(player); sync(player); } }
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) clear(player); }
    /**
     * Copies the old data tag onto the new player, dropping episode and timed-effect keys and
     * jets, so infection, heat, cooldowns and the takeover schedule carry over.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { var old = data(event.getOriginal()).m_6426_(); for (var key : new String[]{"rogue_until", "rogue_at", "shield_until", "grapple_until", "overclock_until", "pod_until", "tool_until", "cannon_until", "missile0", "missile1", "missile2", "missile3"}) old.m_128473_(key); old.m_128379_("jets", false); event.getEntity().getPersistentData().m_128365_("sbs_cyborg", old); }
    /**
     * Sends a player's frame state to each player that starts tracking them, so they see the
     * current parts.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking event) { if (event.getEntity() instanceof ServerPlayer pair && event.getTarget() instanceof ServerPlayer target) CyborgNetwork.to(pair, snapshot(target)); }
    /**
     * Clears every online player before emptying the static maps, since those maps hold no data
     * that survives a restart.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { for (var player : event.getServer().m_6846_().m_11314_()) clear(player); RESIST.clear(); INPUT.clear(); RESIST_TICK.clear(); TARGET.clear(); DIRTY.clear(); }
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        // Bare "/cyborg" reports stage and rounded infection to the caller.
        var root = Commands.m_82127_("cyborg").executes(c -> { tell(c.getSource().m_81375_(), "Integration " + stage(c.getSource().m_81375_()) + " / " + Math.round(data(c.getSource().m_81375_()).m_128457_("infection")) + "% infection. Bind tech in Palladium; hold sneak to resist autopilot."); return 1; });
        for (var action : ACTIONS) root.then(Commands.m_82127_(action).executes(c -> cast(c.getSource().m_81375_(), action)));
        // Sets infection to the lower bound of the chosen stage (0, 20, 50 or 100) for a caller
        // holding the power, gated by m_6761_(2), then reapplies stats at once.
        root.then(Commands.m_82127_("integration").requires(s -> s.m_6761_(2)).then(Commands.m_82129_("stage", IntegerArgumentType.integer(1, 4)).executes(c -> { var player = c.getSource().m_81375_(); if (holder(player) == null) return 0; int s = IntegerArgumentType.getInteger(c, "stage"); data(player).m_128350_("infection", s == 1 ? 0 : s == 2 ? 20 : s == 3 ? 50 : 100); stats(player); sync(player); return 1; })));
        event.getDispatcher().register(root);
    }
}
