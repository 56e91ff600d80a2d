/*
 * Tracks an adaptation for each player that is set by how they last died, then shields them from
 * that kind of harm. On death, died stores a pending cause category and raw damage type in the
 * player's "sbs_resurrection" tag; clone carries the tag to the respawned player and turns the
 * pending values into the adaptation, counting lives. The hurt, attack and knockback handlers then
 * reduce, cancel or weaken harm that matches the adaptation, while tick applies upkeep and records
 * safe ground for the void case. instinct runs the adaptation's active gift on a cooldown and is
 * reachable through the "resurrection" command.
 */
package net.milator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs")
public final class ResurrectionService {
    /**
     * Key used for the holder lookup, the dampening check and awakening.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "resurrection_man");

    /**
     * Returns null when dampening blocks the power or the handler has no holder for it; every
     * caller treats null as the power being absent.
     */
    public static IPowerHolder holder(Player player) {
        if (Dampening.blocked(player, POWER)) return null;
        return PowerManager.getPowerHandler(player).map(h -> h.getPowerHolders().get(POWER)).orElse(null);
    }

    /**
     * Creates the nested compound on first use, so every later read and write goes to the same
     * tag; all of this service's state lives there and survives respawn through clone.
     */
    static CompoundTag data(Player player) {
        var tag = player.getPersistentData();
        if (!tag.m_128441_("sbs_resurrection")) tag.m_128365_("sbs_resurrection", new CompoundTag());
        return tag.m_128469_("sbs_resurrection");
    }

    /**
     * True only when the holder exists and the named ability is present and unlocked; a missing
     * ability counts as untrained instead of failing.
     */
    static boolean trained(Player player, String id) {
        var power = holder(player);
        return power != null && power.getAbilities().get(id) != null && power.getAbilities().get(id).isUnlocked();
    }

    /**
     * Gate shared by every handler: the power must be held, the player must pass the state check
     * and must not be under Deadman control, possession or ghost state.
     */
    static boolean active(ServerPlayer player) {
        return holder(player) != null && !player.m_5833_() && !DeadmanService.controlled(player) && !DeadmanService.possessing(player) && !DeadmanGhost.active(player);
    }

    /**
     * Empty until a first death has been promoted by clone; matches and instinct treat empty as
     * having no adaptation.
     */
    static String adaptation(Player player) { return data(player).m_128461_("adaptation"); }
    /**
     * Time source for the gift and rescue cooldowns, which are stored as absolute deadlines and
     * compared against this value.
     */
    static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }

    /**
     * Fraction of matching damage removed, with mastery taking precedence over resilience; a
     * 10-point hit becomes 10 * (1 - 0.90) = 1 with resilience and 2 with neither.
     */
    static float reduction(Player player) {
        return trained(player, "mastery") ? 0.95F : trained(player, "resilience") ? 0.90F : 0.80F;
    }

    /**
     * Grants the power only if natural rules allow it, the player lacks it and the power is
     * registered; it appends to the existing superpower list rather than replacing it, and returns
     * whether anything was granted.
     */
    public static boolean awaken(ServerPlayer player) {
        if (!ServerPowerRules.natural(player, POWER)) return false;
        if (holder(player) != null || SuperpowerUtil.hasSuperpower(player, POWER)) return false;
        if (PowerManager.getInstance(player.m_9236_()).getPower(POWER) == null) return false;
        var ids = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player)); ids.add(POWER); SuperpowerUtil.setSuperpowerIds(player, ids);
        tell(player, "Tektites awakened. Your next death will shape your next life. Bind Second Nature in Palladium."); return true;
    }

    static void tell(ServerPlayer p, String m) { p.m_213846_(Component.m_237113_("[Resurrection Man] " + m)); }

    /**
     * Registry id of the damage type as text, or "minecraft:generic" when the type has no key;
     * this is the exact value the "specific" adaptation compares against.
     */
    static String type(DamageSource source) {
        return source.m_269150_().m_203543_().map(k -> k.m_135782_().toString()).orElse("minecraft:generic");
    }

    // Sorts a damage source into the adaptation category it would teach; checked in priority order.
    static String cause(Player player, DamageSource source) {
        if (source.m_276093_(DamageTypes.f_268724_)) return "void";
        if (source.m_269533_(DamageTypeTags.f_268745_)) return "fire";
        if (source.m_276093_(DamageTypes.f_268722_)) return "drowning";
        if (source.m_269533_(DamageTypeTags.f_268419_)) return "freezing";
        if (source.m_276093_(DamageTypes.f_268441_)) return "hunger";
        if (source.m_276093_(DamageTypes.f_268612_) || source.m_276093_(DamageTypes.f_268613_)) return "suffocation";
        if (source.m_276093_(DamageTypes.f_268671_) || source.m_276093_(DamageTypes.f_268576_)) return "fall";
        if (source.m_269533_(DamageTypeTags.f_268415_)) return "explosion";
        if (source.m_276093_(DamageTypes.f_268450_)) return "lightning";
        // Because && binds tighter than ||, the second type counts as toxin only while the player
        // has the checked effect; without it, that type falls through to "arcane" below.
        if (source.m_276093_(DamageTypes.f_268493_) || source.m_276093_(DamageTypes.f_268515_) && player.m_21023_(MobEffects.f_19614_)) return "toxin";
        if (source.m_269533_(DamageTypeTags.f_268524_)) return "projectile";
        if (source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_) || source.m_276093_(DamageTypes.f_268482_) || source.m_276093_(DamageTypes.f_268679_)) return "arcane";
        if (source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_) || source.m_276093_(DamageTypes.f_268656_) || source.m_276093_(DamageTypes.f_268440_) || source.m_276093_(DamageTypes.f_268585_) || source.m_276093_(DamageTypes.f_268469_) || source.m_276093_(DamageTypes.f_268659_) || source.m_276093_(DamageTypes.f_268526_) || source.m_276093_(DamageTypes.f_268513_) || source.m_276093_(DamageTypes.f_268669_)) return "impact";
        // Anything not sorted above becomes "specific", which later matches only the exact damage
        // type recorded at death.
        return "specific";
    }

    /**
     * Display name used in the respawn and status messages; an empty or unknown adaptation gives
     * "Unwritten Life".
     */
    static String title(String adaptation) {
        return switch (adaptation) {
            case "fire" -> "Cinderborn";
            case "drowning" -> "Abyssal Lungs";
            case "freezing" -> "Winterblood";
            case "hunger" -> "Living Reserve";
            case "suffocation" -> "Unburied";
            case "fall" -> "Featherbone";
            case "explosion" -> "Blastweave";
            case "lightning" -> "Stormskin";
            case "toxin" -> "Clean Blood";
            case "projectile" -> "Ballistic Skin";
            case "arcane" -> "Spellscar";
            case "impact" -> "Iron Marrow";
            case "void" -> "Worldbound";
            case "specific" -> "Tektite Memory";
            default -> "Unwritten Life";
        };
    }

    /**
     * Describes what instinct does for each adaptation, so these groupings must stay in step with
     * the switch in instinct.
     */
    static String gift(String adaptation) {
        return switch (adaptation) {
            case "fire" -> "a close-range heat pulse";
            case "drowning" -> "a swimming burst";
            case "freezing", "lightning", "fall" -> "a forward leap";
            case "hunger" -> "restore food";
            case "suffocation" -> "an escape to nearby clear ground";
            case "void" -> "recall to your last safe ground";
            case "impact", "explosion" -> "push nearby enemies away";
            case "projectile" -> "clear incoming projectiles";
            case "arcane", "toxin" -> "cleanse harmful effects";
            default -> "restore two hearts";
        };
    }

    /**
     * Lowest priority lets other listeners act on the death first; it only records the cause as
     * pending, leaving the current adaptation untouched until clone.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !active(p)) return;
        var tag = data(p);
        tag.m_128359_("pending", cause(p, event.getSource()));
        tag.m_128359_("pending_type", type(event.getSource()));
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Runs for death and non-death clones alike, and does nothing when the old player never
        // had the tag.
        var old = event.getOriginal();
        if (!old.getPersistentData().m_128441_("sbs_resurrection")) return;
        // The new player gets its own copy rather than sharing the old player's compound.
        var next = data(old).m_6426_();
        // On a death with a pending cause, the old adaptation is kept as "previous" for the
        // announcement, lives rises by one (an absent count reads as 0, so the first death gives
        // 1), and the safe point and both cooldowns are cleared so they do not carry into the new
        // life.
        if (event.isWasDeath() && next.m_128441_("pending")) {
            next.m_128359_("previous", next.m_128461_("adaptation"));
            next.m_128359_("adaptation", next.m_128461_("pending"));
            next.m_128359_("damage_type", next.m_128461_("pending_type"));
            next.m_128405_("lives", next.m_128451_("lives") + 1);
            next.m_128379_("announce", true);
            next.m_128473_("safe");
            next.m_128473_("gift_until");
            next.m_128473_("rescue_until");
        }
        // Pending keys are dropped in every case, so a cause recorded without a death clone is
        // discarded.
        next.m_128473_("pending");
        next.m_128473_("pending_type");
        event.getEntity().getPersistentData().m_128365_("sbs_resurrection", next);
    }

    /**
     * "specific" compares raw type ids; other adaptations compare categories, so any source that
     * cause sorts into "fire" matches a fire adaptation.
     */
    static boolean matches(ServerPlayer player, DamageSource source) {
        String adaptation = adaptation(player);
        if (adaptation.isEmpty()) return false;
        if (adaptation.equals("specific")) return data(player).m_128461_("damage_type").equals(type(source));
        return adaptation.equals(cause(player, source));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent event) {
        // Sources in the excluded tag are never reduced; low priority means it scales the amount
        // left after higher-priority listeners have acted.
        if (event.getEntity() instanceof ServerPlayer p && active(p) && matches(p, event.getSource()) && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            event.setAmount(event.getAmount() * (1F - reduction(p)));
        }
    }

    /**
     * High priority cancels the attack early, before hurt ever sees it, for the adaptations that
     * grant full immunity.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void attack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !active(p) || !matches(p, event.getSource())) return;
        // This one damage type is never cancelled here, whatever the adaptation.
        if (event.getSource().m_276093_(DamageTypes.f_286979_)) return;
        String a = adaptation(p);
        // Five adaptations ignore matching harm entirely, except sources in the excluded tag,
        // which also skip the reduction in hurt and so land in full.
        if (Set.of("fire", "drowning", "freezing", "hunger", "suffocation").contains(a) && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) event.setCanceled(true);
        // The fall category covers two types, but only one of them is cancelled; the other is
        // still reduced in hurt.
        if (a.equals("fall") && event.getSource().m_276093_(DamageTypes.f_268671_)) event.setCanceled(true);
        // Void harm is cancelled only when rescue actually teleports; if rescue fails, the damage
        // goes on to the reduction in hurt.
        if (a.equals("void") && rescue(p)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        // Knockback drops to 30% of its strength for impact and explosion adaptations, whatever
        // the source.
        if (event.getEntity() instanceof ServerPlayer p && active(p) && Set.of("impact", "explosion").contains(adaptation(p))) event.setStrength(event.getStrength() * 0.30F);
    }

    // A spot is safe when it is loaded, inside the border and build limits, on sturdy ground and free of blocks and liquid.
    static boolean safe(ServerPlayer player, Vec3 position) {
        var pos = BlockPos.m_274446_(position);
        // Non-finite coordinates are rejected before any world lookup uses the converted block
        // position.
        if (!Double.isFinite(position.f_82479_) || !Double.isFinite(position.f_82480_) || !Double.isFinite(position.f_82481_)) return false;
        if (!player.m_9236_().m_46805_(pos) || !player.m_9236_().m_6857_().m_61937_(pos)) return false;
        if (position.f_82480_ < player.m_9236_().m_141937_() || position.f_82480_ + player.m_20206_() > player.m_9236_().m_151558_()) return false;
        if (!player.m_9236_().m_8055_(pos.m_7495_()).m_60783_(player.m_9236_(), pos.m_7495_(), Direction.UP)) return false;
        // Shifts the current bounding box by the offset to the candidate, so the collision test
        // checks the player's real size there.
        var box = player.m_20191_().m_82383_(position.m_82546_(player.m_20182_()));
        if (!player.m_9236_().m_45756_(player, box) || player.m_9236_().m_46855_(box)) return false;
        // Sturdy ground alone is not enough; one particular block beneath the spot is still
        // refused.
        return !player.m_9236_().m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50450_);
    }

    /**
     * Refuses while the cooldown runs, when the stored point is in another dimension or when it is
     * no longer safe; on success it sets a 200-tick cooldown, which is ten seconds at the standard
     * 20 ticks per second.
     */
    static boolean rescue(ServerPlayer player) {
        var tag = data(player);
        if (tag.m_128454_("rescue_until") > now(player)) return false;
        var safePoint = tag.m_128469_("safe");
        if (!safePoint.m_128461_("dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())) return false;
        Vec3 place = new Vec3(safePoint.m_128459_("x"), safePoint.m_128459_("y"), safePoint.m_128459_("z"));
        if (!safe(player, place)) return false;
        // Moves the player, then resets motion state before the cooldown is stored.
        player.m_6021_(place.f_82479_, place.f_82480_, place.f_82481_); player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0;
        tag.m_128356_("rescue_until", now(player) + 200L); return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the end phase of a live, active server player is handled.
        if (!(event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer p && p.m_6084_() && active(p))) return;
        // Clearing pending every tick while alive means only a cause recorded just before a death
        // clone is promoted.
        var tag = data(p); tag.m_128473_("pending"); tag.m_128473_("pending_type"); String a = adaptation(p);
        // The flag set by clone makes the respawn message and pulse fire once, on the first
        // qualifying tick of the new life.
        if (tag.m_128471_("announce")) { tag.m_128379_("announce", false); tell(p, "Life " + tag.m_128451_("lives") + ": " + title(a) + ". Second Nature grants " + gift(a) + ". " + (tag.m_128461_("previous").isEmpty() ? "" : "Your previous adaptation is gone.")); pulse(p); }
        // Upkeep for these three adaptations is reapplied on every end tick, not only once after
        // respawn.
        if (a.equals("drowning")) p.m_20301_(p.m_6062_());
        if (a.equals("fire")) p.m_20095_();
        if (a.equals("freezing")) p.m_146917_(0);
        if (a.equals("void")) {
            // Records a point at most once every 10 ticks while grounded on a safe spot,
            // overwriting the last one; storing the dimension lets rescue refuse a point from
            // another world.
            if (p.m_20096_() && now(p) % 10 == 0 && safe(p, p.m_20182_())) {
                var position = p.m_20182_();
                var point = new CompoundTag(); point.m_128359_("dimension", p.m_9236_().m_46472_().m_135782_().toString());
                point.m_128347_("x", position.f_82479_); point.m_128347_("y", position.f_82480_); point.m_128347_("z", position.f_82481_); tag.m_128365_("safe", point);
            }
            // Dropping within two blocks of the world's minimum height triggers rescue
            // automatically, still subject to its cooldown.
            if (p.m_20186_() < p.m_9236_().m_141937_() + 2) rescue(p);
        }
    }

    /**
     * Visual and sound feedback shared by the respawn announcement and every successful gift.
     */
    static void pulse(ServerPlayer p) { p.m_284548_().m_8767_(new DustParticleOptions(new Vector3f(0.42F, 1F, 0.72F), 1.1F), p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 24, 0.45, 0.7, 0.45, 0.04); p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.65F, 0.7F); }

    /**
     * Returns 1 on success and 0 on refusal; most refusals send a message, but the opening state
     * check fails silently.
     */
    public static int instinct(ServerPlayer p) {
        if (!active(p) || !p.m_6084_() || StatueService.active(p) || p.m_20159_() || p.m_5803_()) return 0;
        String a = adaptation(p); if (a.isEmpty()) { tell(p, "Your first adaptation begins after your first death."); return 0; }
        var tag = data(p); if (tag.m_128454_("gift_until") > now(p)) { tell(p, "Second Nature is recovering."); return 0; }
        switch (a) {
            case "drowning" -> { if (!p.m_20069_()) { tell(p, "Enter water to use your swimming burst."); return 0; } p.m_20256_(p.m_20154_().m_82490_(1.3)); p.f_19864_ = true; }
            case "freezing", "lightning", "fall" -> { var look = p.m_20154_(); p.m_20334_(look.f_82479_ * .9, .7, look.f_82481_ * .9); p.f_19864_ = true; }
            case "hunger" -> p.m_36324_().m_38707_(6, 1);
            // Tries radii 1 to 3 and heights 0 to 2 above the player, so inner cells are retested
            // at each larger radius; that gives 27 + 75 + 147 = 249 checks at most, and the
            // labelled break exits all four loops at the first safe spot.
            case "suffocation" -> { Vec3 safe = null; search: for (int r = 1; r <= 3; r++) for (int y = 0; y <= 2; y++) for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) { var c = p.m_20182_().m_82520_(dx, y, dz); if (safe(p, c)) { safe = c; break search; } } if (safe == null) { tell(p, "No clear ground within reach."); return 0; } p.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_); }
            case "void" -> { if (!rescue(p)) { tell(p, "No safe, loaded ground recorded here yet."); return 0; } }
            case "arcane", "toxin" -> { for (var effect : List.of(MobEffects.f_19614_, MobEffects.f_19615_, MobEffects.f_19613_, MobEffects.f_19597_, MobEffects.f_19610_, MobEffects.f_216964_)) p.m_21195_(effect); }
            // Removes at most 16 projectiles within 4 blocks that are moving, in line of sight and
            // not the player's own.
            case "projectile" -> p.m_284548_().m_6443_(Projectile.class, p.m_20191_().m_82400_(4), e -> e.m_19749_() != p && e.m_20184_().m_82556_() > .01 && p.m_142582_(e)).stream().limit(16).toList().forEach(Projectile::m_146870_);
            // Affects at most 12 targets that pass the validity, distance and sight checks; fire
            // also deals 4 damage, and each target gets a 0.8 horizontal shove away from the
            // player plus a 0.2 lift.
            case "fire", "impact", "explosion" -> { var targets = p.m_284548_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(4), e -> TwiceService.validTarget(p, e) && p.m_20280_(e) <= 16 && p.m_142582_(e)).stream().limit(12).toList(); for (var target : targets) { if (a.equals("fire")) target.m_6469_(p.m_269291_().m_269104_(p, p), 4); var push = target.m_20182_().m_82546_(p.m_20182_()).m_82541_().m_82490_(.8); target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, .2, push.f_82481_)); target.f_19864_ = true; } }
            // Covers "specific" and any other unlisted adaptation.
            default -> p.m_5634_(4);
        }
        // The 400-tick cooldown, twenty seconds at 20 ticks per second, is set only when the
        // chosen case completes without returning early.
        tag.m_128356_("gift_until", now(p) + 400L); pulse(p); return 1;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // "instinct" runs the gift for the calling player, and "status" reports the title, rebirth
        // count and gift for the current adaptation.
        event.getDispatcher().register(Commands.m_82127_("resurrection")
                .then(Commands.m_82127_("instinct").executes(c -> instinct(c.getSource().m_81375_())))
                .then(Commands.m_82127_("status").executes(c -> { ServerPlayer p = c.getSource().m_81375_(); tell(p, title(adaptation(p)) + " \u2014 " + data(p).m_128451_("lives") + " rebirths. Second Nature: " + gift(adaptation(p)) + "."); return 1; })));
    }
}
