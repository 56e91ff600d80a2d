/*
 * Runs a server-side power in which each player's state lives in one CompoundTag under TAG: the
 * chosen atoms and phase, matter, heat, the body flag, cooldowns and presets. Commands and request
 * pick a mixture through select and then act through cast. cast routes to reaction, the body
 * toggle, reform, transmute or assimilate, and most of these charge matter and heat through spend.
 * A per-player tick in advance refills or drains matter, cools heat and ends the body form. A
 * server tick expires Marks and replays lingering Fields. After each change, sync pushes a
 * snapshot to the client, and the static MARKS, FIELDS and LAST maps are shared by all players
 * until logout, a dimension change or server stop prunes them.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class MetamorphoService {
    /**
     * Key passed to every ShowtimePower ready, trained and holder lookup in this class.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "metamorpho");
    static final String TAG = "sbs_metamorpho";
    /**
     * Per-player tags keyed by UUID that visible reads on the branch where the level flag is set;
     * nothing in this class writes to it.
     */
    public static final Map<UUID, CompoundTag> CLIENT = new HashMap<>();
    /**
     * Holds at most one mark per target entity UUID, so a new mark from any owner replaces the
     * previous one. mark caps it at 512 entries and the server tick removes expired ones.
     */
    static final Map<UUID, Mark> MARKS = new HashMap<>();
    /**
     * Lingering area effects, oldest first. reaction caps the total at 64 and applies a per-owner
     * limit from config. The server tick drops fields and applies the ones that remain.
     */
    static final ArrayDeque<Field> FIELDS = new ArrayDeque<>();
    /**
     * Last snapshot sent to each player, so that sync sends only changes plus a periodic resend.
     */
    static final Map<UUID, CompoundTag> LAST = new HashMap<>();

    static CompoundTag data(ServerPlayer player) {
        return ShowtimePower.data(player, TAG);
    }

    static long now(ServerPlayer player) {
        return ShowtimePower.now(player);
    }

    static boolean ready(ServerPlayer player) {
        return ShowtimePower.ready(player, POWER);
    }

    static boolean trained(ServerPlayer player, String s) {
        return ShowtimePower.trained(player, POWER, s);
    }

    /**
     * Falls back to the same {26, 1} mixture that init stores, so a stored atom list that no
     * longer resolves still yields a reaction to cast with.
     */
    static MetamorphoChemistry.Reaction recipe(ServerPlayer player) {
        var r = MetamorphoChemistry.resolve(data(player).m_128465_("atoms"));
        return r == null ? MetamorphoChemistry.resolve(new int[] {26, 1}) : r;
    }

    /**
     * Takes one of two paths. When the level flag is set, it trusts the "active" flag copied into
     * CLIENT, and a missing entry counts as false. Otherwise only a ServerPlayer whose power is
     * ready counts.
     */
    public static boolean visible(Player player) {
        return player != null && player.m_6084_() && !player.m_5833_()
            && (player.m_9236_().f_46443_
                ? CLIENT.getOrDefault(player.m_20148_(), new CompoundTag()).m_128471_("active")
                : player instanceof ServerPlayer other && ready(other));
    }

    /**
     * Seeds defaults once, guarded by "initialized". A BorrowedPowerHolder starts with 0 matter
     * and any other holder with 260. Every call then clamps matter into [0, max], because max
     * depends on training and holder type; for example, 300 stored with a max of 260 becomes 260.
     * The call ends by pushing the value to the energy bar.
     */
    static void init(ServerPlayer player) {
        var d = data(player);
        if (!d.m_128471_("initialized")) {
            d.m_128379_("initialized", true);
            d.m_128385_("atoms", new int[] {26, 1});
            d.m_128350_("matter", ShowtimePower.holder(player, POWER) instanceof BorrowedPowerHolder ? 0 : 260);
            d.m_128405_("phase", 0);
        }
        d.m_128350_("matter", Math.max(0, Math.min(max(player), d.m_128457_("matter"))));
        mirror(player);
    }

    /**
     * Base capacity is 260, or 360 with "mastery". A RoguePowerHolder uses its own "matter" cap,
     * which defaults to 60% of base: 216 with mastery or 156 without.
     */
    static int max(ServerPlayer player) {
        var base = trained(player, "mastery") ? 360 : 260;
        return ShowtimePower.holder(player, POWER) instanceof RoguePowerHolder r
            ? r.caps.getOrDefault("matter", (int) (base * 0.6)) : base;
    }

    /**
     * Copies the capacity and the current matter into the holder's "matter" energy bar and does
     * nothing if the holder or the bar is absent. Matter is stored as a float and truncated here,
     * so 45.9 shows as 45.
     */
    static void mirror(ServerPlayer player) {
        var holder = ShowtimePower.holder(player, POWER);
        EnergyBar bar = holder == null ? null : holder.getEnergyBars().get("matter");
        if (bar != null) {
            bar.setMax(max(player));
            bar.setOverriddenMaxValue(max(player));
            bar.set((int) data(player).m_128457_("matter"));
        }
    }

    /**
     * Checks everything before changing anything, so a refused spend leaves the tag untouched. The
     * message gives heat priority, then matter, then cooldown: heat 90 plus 15 reports "Too hot"
     * even when matter is also short.
     */
    static boolean spend(ServerPlayer player, String key, int cost, int heat, int cooldown) {
        var d = data(player);
        if (d.m_128454_("cd_" + key) > now(player) || d.m_128457_("matter") < cost
            || d.m_128451_("heat") + heat > 100) {
            ShowtimePower.tell(player,
                d.m_128451_("heat") + heat > 100 ? "Too hot. Change to gas or let your body settle."
                    : d.m_128457_("matter") < cost
                    ? "Not enough Matter. Assimilate ordinary stone or rest."
                    : "The reaction is still settling.");
            return false;
        }
        // On success, heat is clamped at zero so that a negative heat value cools the body.
        // quiet_until pauses matter regeneration in advance for 50 ticks.
        d.m_128350_("matter", d.m_128457_("matter") - cost);
        d.m_128405_("heat", Math.max(0, d.m_128451_("heat") + heat));
        d.m_128356_("quiet_until", now(player) + 50);
        ShowtimePower.cooldown(player, d, key, cooldown);
        mirror(player);
        return true;
    }

    /**
     * Canonicalises before validating so that the stored atoms and the resolved reaction use the
     * same form. It rejects a power that is not ready, a null list, a phase outside 0..2, or a
     * mixture that does not resolve.
     */
    public static int select(ServerPlayer player, int[] atoms, int phase) {
        atoms = MetamorphoChemistry.canonical(atoms);
        if (!ready(player) || atoms == null || phase < 0 || phase > 2) return 0;
        init(player);
        var reaction = MetamorphoChemistry.resolve(atoms);
        if (reaction == null) {
            ShowtimePower.tell(player, "Unbound mixture. The notebook shows supported compositions.");
            return 0;
        }
        // Any successful selection drops the body form and reapplies the attribute modifiers, so
        // switching mixtures mid-form always returns to the normal bonuses. It also records
        // seen_<id> for the reaction.
        var d = data(player);
        d.m_128385_("atoms", atoms);
        d.m_128405_("phase", phase);
        d.m_128379_("body", false);
        d.m_128379_("seen_" + reaction.id(), true);
        modifiers(player, true);
        sync(player);
        return 1;
    }

    /** Handles a numbered action: 4-6 store a preset, 7 does nothing, the rest select the mixture and then act. */
    public static int request(ServerPlayer player, int action, int phase, int[] atoms) {
        // Only actions 0..8 are accepted, and only for a ready power trained in "table".
        if (action < 0 || action > 8 || !ready(player) || !trained(player, "table")) return 0;
        var d = data(player);
        // Throttles requests to one per 3 ticks. The timestamp is written before the action is
        // validated, so a rejected request also starts the wait.
        if (d.m_128454_("request_after") > now(player)) return 0;
        d.m_128356_("request_after", now(player) + 3);
        init(player);
        // Actions 4, 5 and 6 store a preset in slots 0, 1 and 2 without changing the active
        // mixture. The preset must resolve and its phase must lie in 0..2.
        if (action >= 4 && action <= 6) {
            atoms = MetamorphoChemistry.canonical(atoms);
            if (atoms == null || MetamorphoChemistry.resolve(atoms) == null || phase < 0 || phase > 2) return 0;
            d.m_128385_("preset_" + (action - 4), atoms);
            d.m_128405_("preset_phase_" + (action - 4), phase);
            sync(player);
            return 1;
        }
        if (action == 7) return 0;
        // Action 0 only selects the mixture. Actions 1, 2 and 3 then call cast with "morph",
        // "cast" and "transmute". Action 8, the only remaining value, maps to "equilibrium".
        if (select(player, atoms, phase) == 0) return 0;
        return action == 0 ? 1 : cast(player, action == 1 ? "morph" : action == 2 ? "cast"
            : action == 3 ? "transmute" : "equilibrium");
    }

    /**
     * Derives a name-based UUID from the attribute id, so every call for one attribute targets the
     * same modifier and replaces it instead of stacking. It returns early when the existing amount
     * already matches. An amount of 0 leaves no modifier, and an unknown attribute or one the
     * player lacks is ignored.
     */
    static void attribute(ServerPlayer player, String id, double amount) {
        var attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(id));
        var instance = attribute == null ? null : player.m_21051_(attribute);
        if (instance == null) return;
        var uuid = UUID.nameUUIDFromBytes(
            ("sbs:metamorpho/" + id).getBytes(StandardCharsets.UTF_8));
        var existing = instance.m_22111_(uuid);
        if (existing != null && existing.m_22218_() == amount) return;
        instance.m_22120_(uuid);
        if (amount != 0) instance.m_22118_(new AttributeModifier(uuid,
            "Elemental anatomy", amount, AttributeModifier.Operation.ADDITION));
    }

    /**
     * Entries in values line up by index with ids. Active outside the body form gives +16 health,
     * +12 armor, +4 toughness, +5 attack and +0.3 knockback resistance. The body form in phase 0
     * raises these to 24 armor, 8 toughness, 13 attack and 0.85 resistance. The body form in phase
     * 2 lowers armor to 6. Inactive sets every value to 0, which removes all of them.
     */
    static void modifiers(ServerPlayer player, boolean active) {
        var d = data(player);
        var body = active && d.m_128471_("body");
        var phase = d.m_128451_("phase");
        // Health is captured as a ratio before max health changes and is rescaled afterwards. For
        // example, 10 of 20 becomes 18 of 36 when +16 is added.
        var max = player.m_21233_();
        var ratio = player.m_21223_() / Math.max(1, max);
        // Flight and levitation bonuses need the body form in phase 2 and the META_FLIGHT config
        // switch.
        var meteoric = body && phase == 2 && ServerConfig.on(ServerConfig.META_FLIGHT);
        double[] values = {
            active ? 16 : 0,
            active ? (body && phase == 0 ? 24 : phase == 2 && body ? 6 : 12) : 0,
            active ? (body && phase == 0 ? 8 : 4) : 0,
            active ? (body && phase == 0 ? 13 : 5) : 0,
            active ? (body && phase == 0 ? 0.85 : 0.3) : 0,
            body && phase == 1 ? 0.025 : 0,
            meteoric ? 1.15 : 0,
            meteoric ? 0.22 : 0
        };
        var ids = new String[] {
            "minecraft:generic.max_health", "minecraft:generic.armor",
            "minecraft:generic.armor_toughness", "minecraft:generic.attack_damage",
            "minecraft:generic.knockback_resistance", "minecraft:generic.movement_speed",
            "palladium:flight_speed", "palladium:levitation_speed"
        };
        for (int i = 0; i < ids.length; i++) attribute(player, ids[i], values[i]);
        if (max != player.m_21233_()) player.m_21153_(Math.min(player.m_21233_(), ratio * player.m_21233_()));
        // Drop a flight mode that is no longer available and soften the fall.
        if (FlightHandler.getAvailableFlightType(player) == FlightHandler.FlightType.NONE) {
            var handler = ((PalladiumPlayerExtension) player).palladium$getFlightHandler();
            if (handler.getFlightType().isNotNull()) {
                handler.setFlightType(FlightHandler.FlightType.NONE);
                // 60 ticks is 3 seconds of the effect, granted only when a flight mode was
                // actually dropped.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 60, 0, false, false));
            }
        }
    }

    /**
     * Casts a ray from the eye along the look vector for range blocks. The ray stops at collision
     * shapes and passes through fluids, and the method returns the point where it stopped.
     */
    static Vec3 end(ServerPlayer player, double range) {
        return player.m_9236_().m_45547_(new ClipContext(player.m_146892_(),
            player.m_146892_().m_82549_(player.m_20154_().m_82490_(range)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
    }

    /**
     * Searches a cube around center and keeps entities strictly inside the radius sphere that
     * ShowtimePower.target accepts and that have a clear line from the player's eye to their box
     * centre. It returns up to 8 of them, nearest first.
     */
    static List<LivingEntity> targets(ServerPlayer player, Vec3 center, double radius) {
        return player.m_284548_().m_6443_(LivingEntity.class,
            new AABB(center, center).m_82400_(radius), entity -> ShowtimePower.target(player, entity)
            && entity.m_20182_().m_82557_(center) < radius * radius
            && ShowtimePower.clear(player, player.m_146892_(), entity.m_20191_().m_82399_()))
            .stream().sorted(Comparator.comparingDouble(entity -> entity.m_20238_(center))).limit(8).toList();
    }

    /**
     * Counts a mark only if all of these hold: the player owns it, the kind matches and it has not
     * yet expired.
     */
    static boolean marked(ServerPlayer player, LivingEntity entity, String kind) {
        var m = MARKS.get(entity.m_20148_());
        return m != null && m.owner.equals(player.m_20148_()) && m.until > now(player) && m.kind.equals(kind);
    }

    /**
     * At 512 entries it evicts whichever key the HashMap iterator yields first. Marks last 140
     * ticks, which is 7 seconds.
     */
    static void mark(ServerPlayer player, LivingEntity entity, String kind) {
        if (MARKS.size() >= 512) MARKS.remove(MARKS.keySet().iterator().next());
        MARKS.put(entity.m_20148_(), new Mark(player.m_20148_(), kind, now(player) + 140L));
    }

    /**
     * Converts seconds to ticks at 20 per second; for example, 3 seconds becomes 60 ticks.
     */
    static void status(LivingEntity entity, MobEffect effect, int seconds, int amplifier) {
        entity.m_7292_(new MobEffectInstance(effect, seconds * 20, amplifier, false, true));
    }

    /**
     * Water picks its kind from the phase: 0 gives 2, 2 gives 13 and 1 gives 1. Every other
     * reaction uses its fixed kind.
     */
    static int kind(MetamorphoChemistry.Reaction reaction, int phase) {
        return reaction.id().equals("water") ? (phase == 0 ? 2 : phase == 2 ? 13 : 1) : reaction.kind();
    }

    /** Residual hits come from lingering fields: a quarter of the damage and no knockback. */
    static void affect(ServerPlayer player, LivingEntity entity, MetamorphoChemistry.Reaction reaction,
                       int phase, boolean residual) {
        int kind = kind(reaction, phase);
        // Mastery multiplies damage by 1.2 and residual hits by 0.25. For example, base 10 with
        // mastery on a residual hit gives 3.
        float power = reaction.damage() * (trained(player, "mastery") ? 1.2F : 1);
        if (residual) power *= 0.25F;
        // Kinds 1 and 2 leave "wet" and "frozen" marks that later kinds consume for bonus damage.
        if (kind == 1) { entity.m_20095_(); mark(player, entity, "wet"); status(entity, MobEffects.f_19597_, 3, 0); }
        if (kind == 2) { mark(player, entity, "frozen"); entity.m_146917_(Math.min(entity.m_146891_() + 60, 240)); status(entity, MobEffects.f_19597_, 4, 2); }
        if (kind == 3 || kind == 13) {
            // Kinds 3 and 13 consume a "frozen" mark for +8 and play the shatter effect. Kind 13
            // gets another +8 when m_20071_ holds or the target is "wet".
            if (marked(player, entity, "frozen")) { power += 8; MARKS.remove(entity.m_20148_()); MetamorphoNetwork.fx(player, 13, MetamorphoChemistry.color(reaction), entity.m_20182_(), entity.m_146892_(), 24); }
            if (kind == 13 && (entity.m_20071_() || marked(player, entity, "wet"))) power += 8;
            if (kind == 3) entity.m_20254_(4);
        }
        if (kind == 5) {
            // Chain damage rises by 1.5 on a wet or conducting target, so 6 becomes 9. Every hit
            // then marks the target "conductor", which makes repeat hits stronger.
            if (entity.m_20071_() || marked(player, entity, "wet") || marked(player, entity, "conductor")) power *= 1.5F;
            mark(player, entity, "conductor");
        }
        if (kind == 10 || kind == 11) {
            // Kind 10 neutralises an existing "alkali" mark and kind 11 an "acid" mark. This
            // cancels all damage, clears the mark and removes the effect. Without a matching mark,
            // the hit applies its own mark instead, and rust always marks "rust".
            if (marked(player, entity, kind == 10 ? "alkali" : "acid")) {
                power = 0;
                MARKS.remove(entity.m_20148_());
                entity.m_21195_(MobEffects.f_19613_);
                MetamorphoNetwork.fx(player, 7, 0xd9e4ce, entity.m_20182_(), entity.m_146892_(), 26);
            } else {
                mark(player, entity, reaction.id().equals("rust") ? "rust" : kind == 10 ? "acid" : "alkali");
                status(entity, MobEffects.f_19613_, 6, 1);
            }
        }
        // Kind 0 consumes a "rust" mark for +8 damage.
        if (kind == 0 && marked(player, entity, "rust")) { power += 8; MARKS.remove(entity.m_20148_()); }
        if (kind == 4) { status(entity, MobEffects.f_19613_, 3, 0); status(entity, MobEffects.f_19597_, 3, 0); entity.m_20095_(); }
        // Kind 7 also strips an "acid" mark and its effect. Waterglass applies amplifier 3 instead
        // of 1.
        if (kind == 7) { entity.m_20095_(); if (marked(player, entity, "acid")) { MARKS.remove(entity.m_20148_()); entity.m_21195_(MobEffects.f_19613_); } status(entity, MobEffects.f_19597_, 3, reaction.id().equals("waterglass") ? 3 : 1); }
        if (kind == 12) { status(entity, MobEffects.f_19610_, 2, 0); if (entity.m_6060_()) power += 6; }
        // Players take 40% of the computed damage, so 10 becomes 4. The damage source is built
        // from the caster.
        if (power > 0) entity.m_6469_(player.m_269291_().m_269104_(player, player), entity instanceof Player ? power * 0.4F : power);
        // Knockback applies only to direct hits of kinds 0, 1, 7, 12 and 13, with strength 1.1 for
        // kind 0 and 0.7 for the others.
        if (!residual && (kind == 0 || kind == 1 || kind == 7 || kind == 12 || kind == 13))
            entity.m_147240_(kind == 0 ? 1.1 : 0.7, player.m_20185_() - entity.m_20185_(), player.m_20189_() - entity.m_20189_());
    }

    /**
     * Pays cost, heat and cooldown up front through spend, so a cast that finds no target is still
     * charged. Kind 0 reaches 6 blocks and every other kind 24. An aimed entity replaces the ray
     * end point with its box centre.
     */
    static int reaction(ServerPlayer player) {
        var reaction = recipe(player);
        var d = data(player);
        int phase = d.m_128451_("phase");
        int kind = kind(reaction, phase);
        if (!spend(player, "cast", reaction.cost(), reaction.heat(), reaction.cooldown())) return 0;
        Vec3 origin = player.m_146892_();
        Vec3 at = end(player, kind == 0 ? 6 : 24);
        var direct = ShowtimePower.aim(player, kind == 0 ? 6 : 24, 0.35);
        if (direct != null) at = direct.m_20191_().m_82399_();
        // Kind 8 works on the caster. It lowers heat by 45 for "catalyst" or 20 otherwise, after
        // spend has already added the reaction's heat. It then centres on the caster's feet and
        // pushes targets within 3 blocks.
        if (kind == 8) {
            player.m_5634_(reaction.id().equals("sugar") ? 6 : 2);
            player.m_20095_();
            player.m_21195_(MobEffects.f_19614_);
            d.m_128405_("heat", Math.max(0, d.m_128451_("heat") - (reaction.id().equals("catalyst") ? 45 : 20)));
            at = player.m_20182_();
            for (var entity : targets(player, at, 3))
                entity.m_147240_(0.7, player.m_20185_() - entity.m_20185_(), player.m_20189_() - entity.m_20189_());
        } else if (kind == 4) {
            while (FIELDS.size() >= 64) FIELDS.removeFirst();
            if (FIELDS.stream().filter(f -> f.owner.equals(player.m_20148_())).count()
                >= ServerConfig.i(ServerConfig.META_FIELDS))
                FIELDS.removeIf(f -> f.owner.equals(player.m_20148_()));
            if (ServerConfig.i(ServerConfig.META_FIELDS) > 0)
                FIELDS.addLast(new Field(player.m_20148_(), player.m_9236_().m_46472_().m_135782_(), at,
                    reaction, phase, now(player) + 120));
        } else if (kind == 5) {
            // Chains through up to 4 targets, ordered by distance from the impact point. Each hop
            // needs a clear line from the previous one, and the first blocked hop ends the chain.
            Vec3 from = origin;
            int hit = 0;
            for (var entity : targets(player, at, 5)) {
                if (++hit > 4 || !ShowtimePower.clear(player, from, entity.m_146892_())) break;
                affect(player, entity, reaction, phase, false);
                MetamorphoNetwork.fx(player, kind, MetamorphoChemistry.color(reaction), from, entity.m_146892_(), 16);
                from = entity.m_146892_();
            }
        } else if (kind == 9) {
            // Pulls each target toward the impact point at 0.65 plus a 0.12 lift. Targets already
            // within about 0.45 blocks (squared distance 0.2) are not pulled but are still
            // affected.
            for (var entity : targets(player, at, 5)) {
                var pull = at.m_82546_(entity.m_20182_());
                if (pull.m_82556_() > 0.2) {
                    entity.m_20256_(entity.m_20184_().m_82549_(pull.m_82541_().m_82490_(0.65)).m_82520_(0, 0.12, 0));
                    entity.f_19864_ = true;
                }
                affect(player, entity, reaction, phase, false);
            }
        } else if (kind == 0 || kind == 6 || kind == 12 || kind == 13 || kind == 7) {
            // Area kinds hit everything within 2.6 blocks for kind 0 or 3.5 blocks for the others.
            // Any other kind hits only a directly aimed entity, and nothing if none was aimed.
            for (var entity : targets(player, at, kind == 0 ? 2.6 : 3.5))
                affect(player, entity, reaction, phase, false);
        } else if (direct != null) affect(player, direct, reaction, phase, false);
        player.m_6674_(InteractionHand.MAIN_HAND);
        // The cross product of look and up points sideways. It is scaled to 0.3 toward the main
        // arm, negative for a left arm, and left unscaled when looking straight up or down, where
        // it is nearly zero.
        var side = player.m_20154_().m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() > 0.001) side = side.m_82541_().m_82490_(player.m_5737_() == HumanoidArm.RIGHT ? 0.3 : -0.3);
        MetamorphoNetwork.fx(player, kind, MetamorphoChemistry.color(reaction), origin.m_82520_(0, -0.35, 0).m_82549_(side), at,
            kind == 4 ? 120 : 24);
        // arm_until stays true for 14 ticks; advance syncs on the exact expiry tick so the client
        // sees it turn false.
        d.m_128356_("arm_until", now(player) + 14);
        sync(player);
        player.m_9236_().m_5594_(null, player.m_20183_(), kind == 0 ? SoundEvents.f_12057_
            : kind == 3 ? SoundEvents.f_11874_ : kind == 1 ? SoundEvents.f_12277_
            : SoundEvents.f_144243_, SoundSource.PLAYERS, 0.65F, kind == 0 ? 0.65F : 1.1F);
        return 1;
    }

    /**
     * Accepts a block state that matches any of the ten listed blocks.
     */
    static boolean stone(BlockState state) {
        return List.of(Blocks.f_50069_, Blocks.f_50652_, Blocks.f_152550_, Blocks.f_152551_,
                Blocks.f_50122_, Blocks.f_50228_, Blocks.f_50334_, Blocks.f_152496_,
                Blocks.f_152537_, Blocks.f_50730_).stream().anyMatch(state::m_60713_);
    }

    /**
     * Later rules override earlier ones, while the copper rule returns at once. Because
     * "element_16" on stone passes both the sulfur line and the generic element switch, it ends
     * with the family block. A null result means no rule applies, or the state is already the
     * target.
     */
    public static BlockState conversion(MetamorphoChemistry.Reaction reaction, int phase, BlockState state) {
        String id = reaction.id();
        boolean sand = state.m_60713_(Blocks.f_49992_) || state.m_60713_(Blocks.f_49993_);
        Block result = null;
        if ((id.equals("water") && phase == 0 || id.equals("nitrogen") || id.equals("element_7"))
            && state.m_60713_(Blocks.f_49990_) && state.m_60819_().m_76170_()) result = Blocks.f_50126_;
        if (id.equals("water") && phase == 1 && state.m_60713_(Blocks.f_49991_)
            && state.m_60819_().m_76170_()) result = Blocks.f_50080_;
        if ((id.equals("silica") || id.equals("waterglass")) && sand) result = Blocks.f_50058_;
        if ((id.equals("limestone") || id.equals("lime")) && stone(state)) result = Blocks.f_152497_;
        if (id.equals("gypsum") && stone(state)) result = Blocks.f_50228_;
        if (id.equals("magnetite") && stone(state)) result = Blocks.f_152555_;
        if (id.equals("carbide") && stone(state)) result = Blocks.f_50734_;
        if (id.equals("carbon") && stone(state)) result = Blocks.f_50730_;
        if ((id.equals("sulfur") || id.equals("element_16")) && stone(state)) result = Blocks.f_50450_;
        if (id.equals("alumina") && state.m_60713_(Blocks.f_50129_)) result = Blocks.f_50076_;
        if ((id.equals("acid") || id.equals("oxygen")) && state.m_60713_(Blocks.f_50079_))
            result = Blocks.f_50652_;
        if (id.equals("rust") && state.m_60713_(Blocks.f_50352_)) result = Blocks.f_50301_;
        if (id.equals("titania") && state.m_60713_(Blocks.f_50352_) || id.equals("salt") && sand)
            result = Blocks.f_50287_;
        // Copper returns null when WeatheringCopper.m_154906_ gives back the same state.
        if ((id.equals("copper") || id.equals("brass") || id.equals("bronze") || id.equals("copper_sulfate"))
            && state.m_60734_() instanceof WeatheringCopper)
            return WeatheringCopper.m_154906_(state).equals(state)
                ? null : WeatheringCopper.m_154906_(state);
        // The family of the reaction's first atom selects the block; families outside 0..6 use the
        // default.
        if (id.startsWith("element_") && stone(state)) result = switch (MetamorphoElements.get(reaction.atoms()[0]).family()) {
            case 0 -> Blocks.f_50291_;
            case 1 -> Blocks.f_50295_;
            case 2 -> Blocks.f_50296_;
            case 3 -> Blocks.f_50299_;
            case 4 -> Blocks.f_50300_;
            case 5 -> Blocks.f_50290_;
            case 6 -> Blocks.f_50297_;
            default -> Blocks.f_50293_;
        };
        return result == null || state.m_60713_(result) ? null : result.m_49966_();
    }

    /**
     * Every condition must hold: the player is not in adventure mode, the position passes the
     * level and border checks, the player may interact there, the m_7702_ lookup at pos is null,
     * and the m_36204_ check for the held item passes.
     */
    static boolean canEdit(ServerPlayer player, BlockPos pos) {
        return !player.m_5833_() && player.f_8941_.m_9290_() != GameType.ADVENTURE
            && player.m_9236_().m_46805_(pos) && player.m_9236_().m_6857_().m_61937_(pos)
            && player.m_9236_().m_7966_(player, pos) && player.m_9236_().m_7702_(pos) == null
            && player.m_36204_(pos, Direction.UP, player.m_21205_());
    }

    /**
     * Scales 35 by the configured multiplier and rounds up, so 1.5 gives 52.5, which becomes 53.
     */
    static int terrainCost() {
        return (int) Math.ceil(35 * ServerConfig.d(ServerConfig.META_COST));
    }

    /**
     * Compares squared distances. A range of 8 allows a block centre up to 9 blocks from the eye
     * (81 squared).
     */
    static boolean transmute(ServerPlayer player, BlockPos pos) {
        if (!ready(player) || !ServerConfig.on(ServerConfig.META_TRANSMUTE)
            || player.m_146892_().m_82557_(Vec3.m_82512_(pos))
            > Math.pow(ServerConfig.i(ServerConfig.META_RANGE) + 1, 2) || !canEdit(player, pos)) return false;
        var level = player.m_284548_();
        var before = level.m_8055_(pos);
        var after = conversion(recipe(player), data(player).m_128451_("phase"), before);
        // Refuses when the block has no conversion, matter or cooldown is short, or a living
        // entity overlaps the block while the new state has a non-empty collision shape.
        if (after == null || data(player).m_128457_("matter") < terrainCost()
            || data(player).m_128454_("cd_transmute") > now(player)
            || !level.m_45976_(LivingEntity.class, new AABB(pos)).isEmpty()
                && !after.m_60812_(level, pos).m_83281_()) return false;
        if (ForgeHooks.onBlockBreakEvent(level,
                player.f_8941_.m_9290_(), player, pos) < 0) return false;
        // The snapshot is taken before the block is set, so that a cancelled place event can
        // restore the old state. Matter is deducted only after both events pass.
        var snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!level.m_7731_(pos, after, 3)) return false;
        if (ForgeEventFactory.onBlockPlace(player, snapshot, Direction.UP)) {
            level.m_7731_(pos, before, 3);
            return false;
        }
        data(player).m_128350_("matter", data(player).m_128457_("matter") - terrainCost());
        ShowtimePower.cooldown(player, data(player), "transmute", 20);
        data(player).m_128356_("quiet_until", now(player) + 40);
        MetamorphoNetwork.fx(player, 14, MetamorphoChemistry.color(recipe(player)), Vec3.m_82512_(pos),
            Vec3.m_82512_(pos), 32);
        mirror(player);
        sync(player);
        return true;
    }

    /**
     * 49 is 7 squared, so the block centre must lie within 7 blocks, although cast aims only 6.
     * Blocks outside the accepted set are refused, as are requests made while matter is already
     * full.
     */
    static boolean assimilate(ServerPlayer player, BlockPos pos) {
        if (!canEdit(player, pos) || player.m_146892_().m_82557_(Vec3.m_82512_(pos)) > 49) return false;
        var state = player.m_9236_().m_8055_(pos);
        if (!stone(state) && !state.m_60713_(Blocks.f_49992_) && !state.m_60713_(Blocks.f_49993_)
            && !state.m_60713_(Blocks.f_50493_) && !state.m_60713_(Blocks.f_50129_)
            || data(player).m_128457_("matter") >= max(player)
            || data(player).m_128454_("cd_assimilate") > now(player)
            || ForgeHooks.onBlockBreakEvent(player.m_284548_(),
                player.f_8941_.m_9290_(), player, pos) < 0) return false;
        if (!player.m_9236_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3)) return false;
        // Gains 45 matter, capped at max, so 240 of 260 becomes 260.
        data(player).m_128350_("matter", Math.min(max(player), data(player).m_128457_("matter") + 45));
        ShowtimePower.cooldown(player, data(player), "assimilate", 30);
        MetamorphoNetwork.fx(player, 15, 0xc8b28e, Vec3.m_82512_(pos), player.m_20182_().m_82520_(0, 1, 0), 24);
        mirror(player);
        sync(player);
        return true;
    }

    /**
     * "equilibrium" works even without a ready power as long as a state tag exists, so leftover
     * modifiers can be stripped. Every other action needs the power to be ready and trained in
     * that action's name.
     */
    public static int cast(ServerPlayer player, String action) {
        if (action.equals("equilibrium")) {
            if (!ready(player) && !player.getPersistentData().m_128441_(TAG)) return 0;
            data(player).m_128379_("body", false);
            modifiers(player, ready(player));
            sync(player);
            return 1;
        }
        if (!ready(player) || !trained(player, action)) return 0;
        init(player);
        var d = data(player);
        if (action.equals("table")) {
            // Opens the table screen at most once per 10 ticks.
            if (d.m_128454_("table_after") > now(player)) return 0;
            d.m_128356_("table_after", now(player) + 10);
            MetamorphoNetwork.open(player, snapshot(player));
            return 1;
        }
        if (action.equals("cast")) return reaction(player);
        if (action.equals("morph")) {
            // Turning the body form off is free. Turning it on needs the m_20159_ check to be
            // false and a spend of 18 matter with a 10-tick cooldown. The form lasts 300 ticks for
            // family-7 elements and 1200 ticks otherwise.
            if (d.m_128471_("body")) d.m_128379_("body", false);
            else {
                if (player.m_20159_() || !spend(player, action, 18, 0, 10)) return 0;
                d.m_128379_("body", true);
                d.m_128356_("body_until", now(player) + (recipe(player).id().startsWith("element_")
                    && MetamorphoElements.get(recipe(player).atoms()[0]).family() == 7 ? 300 : 1200));
            }
            modifiers(player, true);
            MetamorphoNetwork.fx(player, 16, MetamorphoChemistry.color(recipe(player)),
                player.m_20182_(), player.m_146892_(), 30);
            sync(player);
            return 1;
        }
        if (action.equals("reform")) {
            // Reform costs 50 matter with a 500-tick cooldown and lowers heat by 40, clamped at
            // zero.
            if (!spend(player, action, 50, 0, 500)) return 0;
            player.m_5634_(8);
            player.m_20095_();
            player.m_21195_(MobEffects.f_19614_);
            player.m_21195_(MobEffects.f_19615_);
            d.m_128405_("heat", Math.max(0, d.m_128451_("heat") - 40));
            MetamorphoNetwork.fx(player, 8, 0xc6dfac, player.m_20182_(), player.m_146892_(), 32);
            sync(player);
            return 1;
        }
        if (action.equals("transmute") || action.equals("assimilate")) {
            // Assimilate aims 6 blocks and transmute aims the configured range. The ray stops at
            // outline shapes and fluid sources, so a water source can be the target.
            var hit = player.m_9236_().m_45547_(new ClipContext(player.m_146892_(), player.m_146892_()
                .m_82549_(player.m_20154_().m_82490_(action.equals("assimilate") ? 6
                    : ServerConfig.i(ServerConfig.META_RANGE))), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.SOURCE_ONLY, player));
            if (hit.m_6662_() != HitResult.Type.BLOCK) return 0;
            boolean changed = action.equals("transmute")
                ? transmute(player, hit.m_82425_()) : assimilate(player, hit.m_82425_());
            if (!changed) ShowtimePower.tell(player,
                "That material cannot be changed, is protected, or needs more Matter.");
            return changed ? 1 : 0;
        }
        return 0;
    }

    /**
     * Builds the view the client receives. "body" is reported only while ready, and the three
     * preset slots are always included, even when empty.
     */
    public static CompoundTag snapshot(ServerPlayer player) {
        var d = data(player);
        var tag = new CompoundTag();
        tag.m_128379_("active", ready(player));
        tag.m_128379_("body", ready(player) && d.m_128471_("body"));
        tag.m_128405_("phase", d.m_128451_("phase"));
        tag.m_128385_("atoms", d.m_128465_("atoms"));
        tag.m_128405_("matter", (int) d.m_128457_("matter"));
        tag.m_128405_("maximum", max(player));
        tag.m_128405_("heat", d.m_128451_("heat"));
        tag.m_128405_("range", ServerConfig.i(ServerConfig.META_RANGE));
        tag.m_128405_("block_cost", terrainCost());
        tag.m_128379_("arm", d.m_128454_("arm_until") > now(player));
        for (int i = 0; i < 3; i++) {
            tag.m_128385_("preset_" + i, d.m_128465_("preset_" + i));
            tag.m_128405_("preset_phase_" + i, d.m_128451_("preset_phase_" + i));
        }
        return tag;
    }

    static void sync(ServerPlayer player) {
        var tag = snapshot(player);
        // Sends when the snapshot differs from the last one sent, or whenever the player's
        // f_19797_ counter is a multiple of 60, so clients resync periodically.
        if (!tag.equals(LAST.get(player.m_20148_())) || player.f_19797_ % 60 == 0) {
            LAST.put(player.m_20148_(), tag.m_6426_());
            MetamorphoNetwork.sync(player, tag);
        }
    }

    public static void advance(ServerPlayer player) {
        // While not ready, a player who still has state keeps the body form off and modifiers
        // stripped every tick.
        if (!ready(player)) {
            if (player.getPersistentData().m_128441_(TAG)) {
                data(player).m_128379_("body", false);
                modifiers(player, false);
                sync(player);
            }
            return;
        }
        init(player);
        var d = data(player);
        // Modifiers are refreshed every 10 ticks, and the body form ends once its deadline passes.
        if (player.f_19797_ % 10 == 0) modifiers(player, true);
        if (d.m_128471_("body") && d.m_128454_("body_until") <= now(player)) d.m_128379_("body", false);
        // Runs once per 20 ticks. Heat cools by 5, or by 10 in the phase-2 body form. The body
        // form drains 3 matter, or 5 in phase 2, and ends at 0. Outside it, matter regains 5, or 8
        // with mastery, but only after quiet_until; from empty, 260 takes 52 seconds at 5 per
        // second.
        if (player.f_19797_ % 20 == 0) {
            d.m_128405_("heat", Math.max(0, d.m_128451_("heat") - (d.m_128471_("body") && d.m_128451_("phase") == 2 ? 10 : 5)));
            if (d.m_128471_("body")) {
                d.m_128350_("matter", Math.max(0, d.m_128457_("matter") - (d.m_128451_("phase") == 2 ? 5 : 3)));
                if (d.m_128457_("matter") == 0) d.m_128379_("body", false);
                if (d.m_128451_("phase") == 1) player.m_20301_(player.m_6062_());
                if (recipe(player).id().equals("carbon")) player.m_21195_(MobEffects.f_19614_);
            } else if (d.m_128454_("quiet_until") <= now(player))
                d.m_128350_("matter", Math.min(max(player), d.m_128457_("matter") + (trained(player, "mastery") ? 8 : 5)));
            mirror(player);
            sync(player);
        }
        // Equality rather than <= fires a single extra sync on the tick the arm flag expires.
        if (d.m_128454_("arm_until") == now(player)) sync(player);
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        // Handles only the end phase and only server players.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer p) advance(p);
    }

    @SubscribeEvent public static void fields(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Expires marks against server time first. It then drops fields that have expired, whose
        // owner is offline or not ready, or whose owner is in a different dimension.
        long time = server.m_129783_().m_46467_();
        MARKS.values().removeIf(mark -> mark.until <= time);
        FIELDS.removeIf(fieldEntry -> {
            var owner = server.m_6846_().m_11259_(fieldEntry.owner);
            return fieldEntry.until <= time || owner == null || !ready(owner)
                || !owner.m_9236_().m_46472_().m_135782_().equals(fieldEntry.dim);
        });
        // Every 20 ticks, each remaining field hits targets within 3 blocks at a quarter of the
        // damage. This requires a clear line from 0.2 above the field point and a position that
        // passes the m_46805_ check.
        if (time % 20 != 0) return;
        for (var field : FIELDS) {
            var owner = server.m_6846_().m_11259_(field.owner);
            var reaction = field.reaction;
            if (owner == null || reaction == null || !owner.m_9236_().m_46805_(BlockPos.m_274446_(field.at))) continue;
            for (var entity : targets(owner, field.at, 3))
                if (ShowtimePower.clear(owner, field.at.m_82520_(0, 0.2, 0), entity.m_146892_()))
                    affect(owner, entity, reaction, field.phase, true);
        }
    }

    /**
     * Runs at LOW priority and skips one damage tag. Any other hit pauses regeneration for 60
     * ticks, even outside the body form.
     */
    @SubscribeEvent(priority = EventPriority.LOW) public static void hurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !ready(player)
            || event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        var d = data(player);
        d.m_128356_("quiet_until", now(player) + 60);
        if (!d.m_128471_("body")) return;
        int phase = d.m_128451_("phase");
        // The body form reduces damage by 35% in phase 0, by 75% against one tag in phase 2 and by
        // 80% against another in phase 1, and by 15% otherwise. For example, 10 damage in phase 0
        // becomes 6.5.
        float reduction = phase == 0 ? 0.35F : phase == 2 && event.getSource().m_269533_(DamageTypeTags.f_268524_)
            ? 0.75F : phase == 1 && event.getSource().m_269533_(DamageTypeTags.f_268745_) ? 0.8F : 0.15F;
        event.setAmount(event.getAmount() * (1 - reduction));
    }

    /**
     * Drops every field and mark the player owns, strips modifiers, sends an empty tag and forgets
     * the last snapshot, so the next sync always sends.
     */
    static void clear(ServerPlayer player) {
        data(player).m_128379_("body", false);
        FIELDS.removeIf(f -> f.owner.equals(player.m_20148_()));
        MARKS.values().removeIf(m -> m.owner.equals(player.m_20148_()));
        modifiers(player, false);
        MetamorphoNetwork.sync(player, new CompoundTag());
        LAST.remove(player.m_20148_());
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Removes the player's fields but keeps their marks; modifiers follow whether the
            // power is still ready.
            data(player).m_128379_("body", false);
            FIELDS.removeIf(f -> f.owner.equals(player.m_20148_()));
            modifiers(player, ready(player));
            sync(player);
        }
    }

    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        // Copies the state tag to the new player entity with the body form turned off, so matter,
        // heat, presets and cooldowns carry over.
        if (event.getOriginal().getPersistentData().m_128441_(TAG)) {
            var copy = event.getOriginal().getPersistentData().m_128469_(TAG).m_6426_();
            copy.m_128379_("body", false);
            event.getEntity().getPersistentData().m_128365_(TAG, copy);
        }
    }

    @SubscribeEvent public static void track(PlayerEvent.StartTracking event) {
        // Gives a viewer who starts tracking a ready player that player's current snapshot.
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target
            && ready(target)) MetamorphoNetwork.to(viewer, target, snapshot(target));
    }

    @SubscribeEvent public static void stopped(ServerStoppingEvent event) {
        // Empties all shared maps, because they are static and would otherwise outlive the server.
        FIELDS.clear();
        MARKS.clear();
        LAST.clear();
    }

    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        // A bare "metamorpho" opens the table, and each subcommand passes its own name to cast.
        var root = Commands.m_82127_("metamorpho")
            .executes(context -> cast(context.getSource().m_81375_(), "table"));
        for (String command : List.of("table", "cast", "morph", "transmute", "assimilate",
                "reform", "equilibrium")) {
            root.then(Commands.m_82127_(command).executes(context ->
                cast(context.getSource().m_81375_(), command)));
        }
        // preset1 to preset3 read slots 0 to 2 and apply them through select, which validates them
        // again.
        for (int i = 0; i < 3; i++) {
            final int preset = i;
            root.then(Commands.m_82127_("preset" + (preset + 1)).executes(context -> {
                var player = context.getSource().m_81375_();
                return select(player, data(player).m_128465_("preset_" + preset),
                    data(player).m_128451_("preset_phase_" + preset));
            }));
        }
        event.getDispatcher().register(root);
    }

    /**
     * A Mark's owner, kind and until are compared by marked. A Field records its dimension so that
     * it can be discarded once the owner leaves it.
     */
    record Mark(UUID owner, String kind, long until) {}
    record Field(UUID owner, ResourceLocation dim, Vec3 at, MetamorphoChemistry.Reaction reaction,
                 int phase, long until) {}
}
