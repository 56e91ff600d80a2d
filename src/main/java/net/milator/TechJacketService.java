/*
 * Runs the tech jacket power on the server. Its state lives in a sub-compound of each player's
 * persistent data: the reserve, the deployed flag, and timer keys that hold absolute game-time
 * ticks compared against now(). cast (reached through the /techjacket subcommands) checks
 * cooldowns and spends reserve, then sets those timers. advance runs at the end of every player
 * tick: it fires the scheduled shots and repair, drains or refills the reserve, retracts the
 * jacket when the reserve is empty, reapplies attribute modifiers and syncs a snapshot to clients.
 * Event handlers scale incoming damage and clear scheduled actions on death, logout, dimension
 * change and respawn. rewritePlayer converts a stored player record from jacket items to the
 * granted power.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

@Mod.EventBusSubscriber(modid = "sbs")
public final class TechJacketService {
    /**
     * Power id checked by owned, looked up among the player's power holders, and added to the
     * superpowers list during migration.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs:tech_jacket");
    /**
     * Key of the sub-compound in persistent data (and under ForgeData in a stored record) that
     * holds all jacket state.
     */
    public static final String TAG = "sbs_tech_jacket";
    /**
     * Whitelist for cast and the source of one subcommand each; "deploy" is handled on its own
     * path, and every other action needs the jacket to be active.
     */
    public static final List<String> ACTIONS = List.of("deploy", "pulse", "barrage", "beam", "shield", "boost", "repair", "sensors");

    public static boolean owned(LivingEntity entity) {
        return entity != null && SuperpowerUtil.hasSuperpower(entity, POWER);
    }

    // Migrates stored player data: removes jacket items and grants the power directly.
    public static void rewritePlayer(UUID id, CompoundTag root) {
        CompoundTag forge = root.m_128469_("ForgeData");
        CompoundTag data = forge.m_128469_(TAG);
        // Two flags: initialized is set by setup on first use, and intrinsic_migrated marks a
        // record whose power grant has already been handled.
        boolean migrated = data.m_128471_("intrinsic_migrated"), initialized = data.m_128471_("initialized");
        // stripDevices sits on the left of || so it always runs and strips jacket items even when
        // a later test would decide the result; && binds tighter, so this reads strip ||
        // (!migrated && initialized).
        boolean changed = stripDevices(root, id) || !migrated && initialized;
        // Grants the power only on the first migration that finds something, and forces the jacket
        // to start retracted.
        if (!migrated && changed) {
            CompoundTag palladium = root.m_128469_("Palladium"), props = palladium.m_128469_("Properties");
            // Type 8 is the NBT string type, so only string entries are read from the list.
            ListTag powers = props.m_128437_("superpowers", 8);
            boolean found = false;
            // Duplicate check keeps a repeated migration from adding the power id twice.
            for (Tag t : powers) if (t.m_7916_().equals(POWER.toString())) found = true;
            if (!found) powers.add(StringTag.m_129297_(POWER.toString()));
            // Each level is written back in turn so the list reaches the root even when Properties
            // or Palladium had to be created.
            props.m_128365_("superpowers", powers);
            palladium.m_128365_("Properties", props);
            root.m_128365_("Palladium", palladium);
            data.m_128379_("deployed", false);
        }
        // A record with no jacket data and nothing stripped is left untouched, so players who
        // never had the jacket gain no TAG compound.
        if (!changed && !forge.m_128441_(TAG)) return;
        data.m_128379_("intrinsic_migrated", true);
        forge.m_128365_(TAG, data);
        root.m_128365_("ForgeData", forge);
    }

    // Replaces jacket items with air; returns whether one of them was hosted by the given player.
    static boolean stripDevices(Tag tag, UUID id) {
        boolean found = false;
        if (tag instanceof CompoundTag compound) {
            String key = compound.m_128461_("id");
            if (key.equals("sbs:tech_jacket")) {
                CompoundTag custom = compound.m_128469_("tag");
                found = custom.m_128403_("host") && custom.m_128342_("host").equals(id);
                compound.m_128359_("id", "minecraft:air");
                compound.m_128344_("Count", (byte) 0);
                compound.m_128473_("tag");
            } else for (String child : compound.m_128431_()) found |= stripDevices(compound.m_128423_(child), id);
        } else if (tag instanceof ListTag list) for (Tag child : list) found |= stripDevices(child, id);
        return found;
    }

    /**
     * Creates the compound on first access so callers can write to it directly; every later call
     * returns the stored compound.
     */
    public static CompoundTag data(Player p) {
        var root = p.getPersistentData();
        if (!root.m_128441_(TAG)) root.m_128365_(TAG, new CompoundTag());
        return root.m_128469_(TAG);
    }

    /**
     * Null when Dampening blocks the power, when there is no power handler, or when the handler
     * has no holder for POWER.
     */
    public static IPowerHolder holder(Player p) {
        if (Dampening.blocked(p, POWER)) return null;
        return PowerManager.getPowerHandler(p).map(handler -> {
            IPowerHolder h = handler.getPowerHolders().get(POWER);
            return h;
        }).orElse(null);
    }

    /**
     * True only if the holder exists and has an ability with this id that is unlocked; the ids are
     * the action names plus "flight".
     */
    static boolean trained(Player p, String id) {
        IPowerHolder h = holder(p);
        return h != null && h.getAbilities().get(id) != null && h.getAbilities().get(id).isUnlocked();
    }

    /**
     * Game time in ticks read through the player's server; every timer key in the jacket data is
     * compared against this clock.
     */
    static long now(ServerPlayer p) { return p.f_8924_.m_129783_().m_46467_(); }

    /**
     * Owner with an unblocked holder who is not in any of the possession, capture, projection,
     * statue or autopilot states reported by the other services; anything failing this forces the
     * jacket off in advance.
     */
    public static boolean free(ServerPlayer p) {
        return owned(p) && holder(p) != null && p.m_6084_() && !p.m_5833_() && !DeadmanGhost.active(p)
                && !DeadmanService.possessing(p) && !DeadmanService.controlled(p) && !StarroService.controlled(p)
                && !NegativeManService.projecting(p) && !CompressService.captured(p) && !StatueService.active(p)
                && !ManchesterService.locked(p) && !CyborgService.autopilot(p);
    }

    public static boolean active(ServerPlayer p) {
        // Active only after the 24-tick transition and while reserve stays above zero; for
        // example, deploying at tick 1000 makes the jacket active from tick 1024.
        return free(p) && data(p).m_128471_("deployed") && now(p) >= data(p).m_128454_("deploy_at") + 24L && data(p).m_128457_("reserve") > 0;
    }

    /**
     * Runs once per player; it also sets intrinsic_migrated so a later rewritePlayer will not
     * grant the power again, and the starting reserve of 240 equals the cap used elsewhere.
     */
    public static void setup(ServerPlayer p) {
        if (!owned(p) || data(p).m_128471_("initialized")) return;
        data(p).m_128379_("intrinsic_migrated", true);
        data(p).m_128379_("initialized", true);
        data(p).m_128350_("reserve", 240f);
    }

    /**
     * All or nothing: with reserve 10, spending 12 fails, tells the player, and leaves the reserve
     * at 10.
     */
    static boolean spend(ServerPlayer p, float amount) {
        CompoundTag d = data(p);
        if (d.m_128457_("reserve") < amount) {
            ShowtimePower.tell(p, "Geldarian reserves are recovering.");
            return false;
        }
        d.m_128350_("reserve", d.m_128457_("reserve") - amount);
        return true;
    }

    /**
     * Other players are valid targets only while the PvP power setting is on.
     */
    static boolean target(ServerPlayer p, LivingEntity e) { return ShowtimePower.target(p, e) && (!(e instanceof ServerPlayer) || ServerConfig.on(ServerConfig.POWER_PVP)); }

    static void sound(ServerPlayer p, SoundEvent s, float pitch) { p.m_284548_().m_5594_(null, p.m_20183_(), s, SoundSource.PLAYERS, .65f, pitch); }

    static void cd(ServerPlayer p, String id, int seconds) { ShowtimePower.cooldown(p, data(p), id, seconds); }

    /**
     * The side axis is the cross product of look and up; when looking almost straight up or down
     * that product is near zero, so the x axis is used instead. The hand point sits .30 below the
     * eye, .38 to the side and .55 forward.
     */
    static Vec3 palm(ServerPlayer p, boolean left) {
        Vec3 look = p.m_20154_();
        Vec3 right = look.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < .001) right = new Vec3(1, 0, 0);
        return p.m_146892_().m_82520_(0, -.30, 0).m_82549_(right.m_82541_().m_82490_(left ? -.38 : .38)).m_82549_(look.m_82490_(.55));
    }

    static void shot(ServerPlayer p, boolean charged, boolean left) {
        // The ray reaches 36 blocks, or 52 when charged, and is cut short at the first solid
        // block, so nothing behind a wall can be hit.
        Vec3 start = p.m_146892_(), end = start.m_82549_(p.m_20154_().m_82490_(charged ? 52 : 36)), block = p.m_9236_()
                .m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_82450_(), impact = block;
        // Candidates must have an inflated box crossed by the eye-to-block segment and a clear
        // line to their centre, and they are taken nearest first: one for a normal shot, up to
        // three for a charged shot.
        List<LivingEntity> hit = p.m_284548_().m_6443_(LivingEntity.class, new AABB(start, block).m_82400_(charged ? .65 : .35),
                e -> target(p, e) && e.m_20191_().m_82400_(charged ? .6 : .3).m_82371_(start, block).isPresent() && ShowtimePower.clear(p, start, e.m_20191_().m_82399_()))
                .stream().sorted(Comparator.comparingDouble(p::m_20280_)).limit(charged ? 3 : 1).toList();
        for (LivingEntity e : hit) {
            // Damage is 24 for a normal shot or 64 charged, reduced to 7 and 18 against players.
            e.m_6469_(p.m_269291_().m_269104_(p, p), charged ? (e instanceof ServerPlayer ? 18f : 64f) : (e instanceof ServerPlayer ? 7f : 24f));
            if (!charged) {
                // A normal shot ends its visual at the first target's centre; a charged shot keeps
                // the block point, which draws it as piercing.
                impact = e.m_20191_().m_82399_();
                break;
            }
        }
        TechJacketNetwork.effect(p, charged ? 2 : 1, palm(p, left), impact, charged ? 14 : 9);
        // firing_until is read by snapshot to show the firing state for 10 ticks.
        data(p).m_128356_("firing_until", now(p) + 10);
        sound(p, charged ? SoundEvents.f_11738_ : SoundEvents.f_11739_, charged ? .65f : 1.65f);
    }

    /**
     * Returns 1 on success and 0 on any refusal, which also serves as the command result. The
     * checks run in order: known action, free, trained, then per-action cooldown.
     */
    public static int cast(ServerPlayer p, String id) {
        if (!ACTIONS.contains(id) || !free(p) || !trained(p, id)) return 0;
        setup(p);
        CompoundTag d = data(p);
        long now = now(p);
        if (d.m_128454_("cd_" + id) > now) return 0;
        if (id.equals("deploy")) {
            // The 20-reserve minimum applies only to deploying; standing down is always allowed.
            if (!d.m_128471_("deployed") && d.m_128457_("reserve") < 20f) {
                ShowtimePower.tell(p, "Allow the jacket to recover before deploying.");
                return 0;
            }
            d.m_128379_("deployed", !d.m_128471_("deployed"));
            // deploy_at is reset in both directions, so deploying and retracting each run through
            // the 24-tick transition shown by snapshot.
            d.m_128356_("deploy_at", now);
            cancel(p);
            cd(p, id, 30);
            // Modifiers are updated right away rather than waiting for the next tick.
            attributes(p);
            TechJacketNetwork.sync(p);
            sound(p, SoundEvents.f_11679_, d.m_128471_("deployed") ? 1.25f : .70f);
            return 1;
        }
        // Combat actions need an active jacket, no beam charging, no barrage in progress, and a
        // 4-tick gap after the previous action.
        if (!active(p) || d.m_128441_("charge_at") || d.m_128441_("barrage_at") || d.m_128454_("breath_until") > now) return 0;
        boolean ok = true;
        switch (id) {
            case "pulse" -> {
                // Reserve is spent before any effect, so a failed spend returns without starting
                // the cooldown.
                if (!spend(p, 12f)) return 0;
                shot(p, false, false);
                cd(p, id, 12);
            }
            case "barrage" -> {
                if (!spend(p, 42f)) return 0;
                // advance fires the barrage: four rounds 4 ticks apart starting now, alternating
                // hands.
                d.m_128356_("barrage_at", now);
                d.m_128405_("round", 0);
                d.m_128356_("weapon_until", now + 26);
                cd(p, id, 120);
            }
            case "beam" -> {
                if (!spend(p, 75f)) return 0;
                // advance fires the charged shot 28 ticks later; weapon_until keeps the weapon
                // visible while it charges.
                d.m_128356_("charge_at", now + 28);
                d.m_128356_("weapon_until", now + 45);
                cd(p, id, 240);
                sound(p, SoundEvents.f_12376_, .7f);
            }
            case "shield" -> {
                if (!spend(p, 30f)) return 0;
                // For 100 ticks incoming damage is handled by the shield branch in incoming.
                d.m_128356_("shield_until", now + 100);
                cd(p, id, 240);
                TechJacketNetwork.effect(p, 3, p.m_20182_(), p.m_20182_(), 20);
                sound(p, SoundEvents.f_11736_, 1.6f);
            }
            case "boost" -> {
                if (!spend(p, 25f)) return 0;
                // Boost raises flight speed in attributes and doubles the flight drain in advance.
                d.m_128356_("boost_until", now + 100);
                cd(p, id, 180);
                sound(p, SoundEvents.f_11874_, .70f);
            }
            case "repair" -> {
                if (!spend(p, 55f)) return 0;
                // The repair lands after 60 ticks only if no damage is taken in between;
                // quiet_until is set to now so the quiet check in advance starts out passing.
                d.m_128356_("repair_at", now + 60);
                d.m_128356_("repair_start", now);
                d.m_128356_("quiet_until", now);
                cd(p, id, 600);
                sound(p, SoundEvents.f_276532_, .8f);
            }
            case "sensors" -> {
                if (!spend(p, 15f)) return 0;
                // While scan_until lies ahead, snapshot refreshes the contact list.
                d.m_128356_("scan_until", now + 160);
                cd(p, id, 240);
                sound(p, SoundEvents.f_144231_, 1.2f);
            }
            default -> ok = false;
        }
        if (!ok) return 0;
        // Starts the 4-tick gap checked above.
        d.m_128356_("breath_until", now + 4);
        TechJacketNetwork.sync(p);
        return 1;
    }

    /**
     * The modifier UUID is derived from the attribute name, so each call finds and replaces the
     * same modifier and never stacks a second one. An unchanged amount returns early, and 0
     * removes the modifier.
     */
    static void attribute(ServerPlayer p, String name, double amount) {
        Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(name));
        AttributeInstance inst = attr == null ? null : p.m_21051_(attr);
        if (inst == null) return;
        UUID id = UUID.nameUUIDFromBytes(("sbs.tech_jacket." + name).getBytes(StandardCharsets.UTF_8));
        AttributeModifier old = inst.m_22111_(id);
        if (old == null ? false : old.m_22218_() == amount) return;
        if (old != null) inst.m_22120_(id);
        if (amount != 0) inst.m_22118_(new AttributeModifier(id, "Geldarian assistance", amount, AttributeModifier.Operation.ADDITION));
    }

    static void attributes(ServerPlayer p) {
        // Two tiers: an active jacket gets the full set, while an owner who is free but not active
        // still gets 4 armour.
        boolean strong = active(p), light = owned(p) && free(p);
        // The health ratio is taken before modifiers change, so max health changes keep the same
        // fraction: 20/20 becomes 40/40 when the jacket activates, and 30/40 becomes 15/20 when it
        // retracts.
        float max = p.m_21233_(), ratio = p.m_21223_() / Math.max(1, max);
        attribute(p, "minecraft:generic.armor", strong ? 20 : light ? 4 : 0);
        attribute(p, "minecraft:generic.armor_toughness", strong ? 8 : 0);
        attribute(p, "minecraft:generic.max_health", strong ? 20 : 0);
        attribute(p, "minecraft:generic.attack_damage", strong ? 12 : 0);
        attribute(p, "minecraft:generic.knockback_resistance", strong ? .60 : 0);
        attribute(p, "minecraft:generic.movement_speed", strong ? .025 : 0);
        boolean flight = strong && trained(p, "flight");
        // Flight speed is 1.05, or 1.65 while boost lasts; both flight attributes drop to 0 when
        // the jacket is not active or flight is not trained.
        attribute(p, "palladium:flight_speed", flight ? (data(p).m_128454_("boost_until") > now(p) ? 1.65 : 1.05) : 0);
        attribute(p, "palladium:levitation_speed", flight ? .20 : 0);
        if (max != p.m_21233_()) p.m_21153_(Math.min(p.m_21233_(), ratio * p.m_21233_()));
        // If no source of flight remains, any current flight is ended so the player does not keep
        // flying without the jacket.
        if (FlightHandler.getAvailableFlightType(p) == FlightHandler.FlightType.NONE) {
            FlightHandler handler = ((PalladiumPlayerExtension) p).palladium$getFlightHandler();
            if (handler.getFlightType().isNotNull()) handler.setFlightType(FlightHandler.FlightType.NONE);
        }
    }

    public static void advance(ServerPlayer p) {
        // Players who neither own the power nor have jacket data are skipped entirely.
        if (!owned(p) && !p.getPersistentData().m_128441_(TAG)) return;
        setup(p);
        CompoundTag d = data(p);
        long now = now(p);
        // Not free: retract, drop scheduled actions, strip modifiers, and sync only every 10
        // ticks.
        if (!free(p)) {
            if (d.m_128471_("deployed")) {
                d.m_128379_("deployed", false);
                d.m_128356_("deploy_at", now);
            }
            cancel(p);
            attributes(p);
            if (p.f_19797_ % 10 == 0) TechJacketNetwork.sync(p);
            return;
        }
        if (active(p)) {
            p.m_20301_(p.m_6062_());
            // round runs 0 to 3; odd rounds fire from the left hand, and after round 3 the barrage
            // key is removed.
            if (d.m_128441_("barrage_at") && now >= d.m_128454_("barrage_at")) {
                int n = d.m_128451_("round");
                shot(p, false, (n & 1) == 1);
                if (n >= 3) d.m_128473_("barrage_at");
                else {
                    d.m_128405_("round", n + 1);
                    d.m_128356_("barrage_at", now + 4);
                }
            }
            if (d.m_128441_("charge_at") && now >= d.m_128454_("charge_at")) {
                d.m_128473_("charge_at");
                shot(p, true, false);
            }
            if (d.m_128441_("repair_at") && now >= d.m_128454_("repair_at")) {
                d.m_128473_("repair_at");
                // incoming removes repair_at on any damage, and it also moves quiet_until past
                // repair_start.
                if (d.m_128454_("quiet_until") <= d.m_128454_("repair_start")) {
                    p.m_5634_(10f);
                    p.m_21195_(MobEffects.f_19614_);
                    p.m_20095_();
                    TechJacketNetwork.effect(p, 4, p.m_20182_(), p.m_20182_(), 26);
                }
            }
            if (p.f_19797_ % 10 == 0) {
                // Every 10 ticks the reserve gains 2, minus a drain of 2.5 while airborne in
                // flight or 5 while boosted. Boosted flight at 100 gives 100 + 2 - 5 = 97, and the
                // result is clamped to 0..240.
                float drain = ((PalladiumPlayerExtension) p).palladium$getFlightHandler().getFlightType().isNotNull() && !p.m_20096_()
                        ? (d.m_128454_("boost_until") > now ? 5f : 2.5f) : 0f;
                d.m_128350_("reserve", Math.max(0, Math.min(240, d.m_128457_("reserve") + 2 - drain)));
            }
        } else if (p.f_19797_ % 10 == 0) d.m_128350_("reserve", Math.min(240, d.m_128457_("reserve") + 8));
        // Auto-retract once the reserve hits zero; active() is already false at zero, so this is
        // the path that clears the deployed flag.
        if (d.m_128471_("deployed") && d.m_128457_("reserve") <= 0) {
            d.m_128379_("deployed", false);
            d.m_128356_("deploy_at", now);
            cancel(p);
            ShowtimePower.tell(p, "Reserves depleted. Jacket returning to standby.");
        }
        attributes(p);
        IPowerHolder h = holder(p);
        // Mirrors the reserve, rounded, into the power's "reserve" energy bar when that bar
        // exists.
        if (h != null && h.getEnergyBars().get("reserve") != null) h.getEnergyBars().get("reserve").set(Math.round(d.m_128457_("reserve")));
        if (p.f_19797_ % 5 == 0) TechJacketNetwork.sync(p);
    }

    /**
     * Clears scheduled actions and timed buffs only; cooldowns, breath_until, reserve and the
     * deployed flag are kept.
     */
    static void cancel(ServerPlayer p) {
        CompoundTag d = data(p);
        for (String k : List.of("charge_at", "barrage_at", "repair_at", "weapon_until", "shield_until", "boost_until", "scan_until", "firing_until")) d.m_128473_(k);
    }

    /**
     * Builds the sync payload. transition counts 0..24 ticks since deploy_at, weapon is the ticks
     * left, and charge is beam progress 0..28.
     */
    public static CompoundTag snapshot(ServerPlayer p) {
        CompoundTag d = data(p), out = new CompoundTag();
        long now = now(p);
        out.m_128379_("equipped", owned(p));
        out.m_128379_("deployed", free(p) && d.m_128471_("deployed"));
        out.m_128405_("transition", (int) Math.max(0, Math.min(24, now - d.m_128454_("deploy_at"))));
        out.m_128379_("active", active(p));
        out.m_128379_("shield", active(p) && d.m_128454_("shield_until") > now);
        out.m_128379_("boost", active(p) && d.m_128454_("boost_until") > now);
        out.m_128405_("weapon", active(p) ? (int) Math.max(0, d.m_128454_("weapon_until") - now) : 0);
        out.m_128405_("charge", d.m_128441_("charge_at") ? (int) Math.max(0, 28 - (d.m_128454_("charge_at") - now)) : 0);
        out.m_128379_("firing", d.m_128454_("firing_until") > now);
        out.m_128379_("repair", d.m_128441_("repair_at"));
        // While scanning, every 10 ticks the ids of up to 12 nearest targets within 32 blocks
        // (1024 is 32 squared) are stored in the jacket data, so the ticks in between resend the
        // last list; the list is emptied once the scan expires.
        if (active(p) && d.m_128454_("scan_until") > now && p.f_19797_ % 10 == 0)
            d.m_128385_("contacts", p.m_284548_()
                    .m_6443_(LivingEntity.class, p.m_20191_().m_82400_(32), e -> target(p, e) && p.m_20280_(e) <= 1024)
                    .stream().sorted(Comparator.comparingDouble(p::m_20280_)).limit(12).mapToInt(Entity::m_19879_).toArray());
        out.m_128385_("contacts", d.m_128454_("scan_until") > now ? d.m_128465_("contacts") : new int[0]);
        return out;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Only the END phase for server players, so advance runs once per tick on the server.
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p) advance(p);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingHurtEvent e) {
        // HIGH priority puts this reduction ahead of normal-priority handlers; damage carrying the
        // excluded tag is not reduced.
        if (!(e.getEntity() instanceof ServerPlayer p) || !active(p) || e.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        CompoundTag d = data(p);
        // Any reduced hit also cancels a pending repair.
        d.m_128356_("quiet_until", now(p) + 1);
        d.m_128473_("repair_at");
        // A shielded hit costs 8 reserve and keeps 15% (20 damage becomes 3); the >= 8 test
        // ensures spend succeeds. Without the shield, one tag keeps 35% and everything else keeps
        // 60%.
        if (d.m_128454_("shield_until") > now(p) && d.m_128457_("reserve") >= 8f) {
            spend(p, 8f);
            e.setAmount(e.getAmount() * .15f);
            TechJacketNetwork.effect(p, 3, p.m_20182_(), p.m_20182_(), 10);
        } else e.setAmount(e.getAmount() * (e.getSource().m_269533_(DamageTypeTags.f_268745_) ? .35f : .60f));
    }

    @SubscribeEvent
    public static void drown(LivingAttackEvent e) {
        // Cancels one damage type outright while the jacket is active.
        if (e.getEntity() instanceof ServerPlayer p && active(p) && e.getSource().m_276093_(DamageTypes.f_268722_)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent e) {
        // The first 20 blocks of a fall are ignored, and the distance never goes below 0.
        if (e.getEntity() instanceof ServerPlayer p && active(p)) e.setDistance(Math.max(0, e.getDistance() - 20));
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking e) {
        // Sends an owner's jacket state to a player who starts tracking them.
        if (e.getEntity() instanceof ServerPlayer watcher && e.getTarget() instanceof ServerPlayer owner && owned(owner)) TechJacketNetwork.to(watcher, owner);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // Carries the jacket data over to the new player entity retracted, with the beam, barrage
        // and repair schedules dropped; reserve and cooldowns carry over.
        CompoundTag old = e.getOriginal().getPersistentData().m_128469_(TAG).m_6426_();
        old.m_128379_("deployed", false);
        for (String k : List.of("charge_at", "barrage_at", "repair_at")) old.m_128473_(k);
        e.getEntity().getPersistentData().m_128365_(TAG, old);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // On logout the jacket retracts and its modifiers are removed.
        if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) {
            cancel(p);
            data(p).m_128379_("deployed", false);
            attributes(p);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) {
            // Dimension change drops scheduled actions but leaves the jacket deployed.
            cancel(p);
            TechJacketNetwork.sync(p);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) {
            // Death retracts the jacket and strips its modifiers.
            cancel(p);
            data(p).m_128379_("deployed", false);
            attributes(p);
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // Bare /techjacket prints a hint; each action becomes a subcommand whose result is cast's
        // 1 or 0.
        var root = Commands.m_82127_("techjacket").executes(c -> {
            ShowtimePower.tell(c.getSource().m_81375_(), "Awaken Tech Jacket with Machine splinters, then bind Deploy Armour in Palladium. /techjacket deploy");
            return 1;
        });
        for (String id : ACTIONS) root.then(Commands.m_82127_(id).executes(c -> cast(c.getSource().m_81375_(), id)));
        e.getDispatcher().register(root);
    }
}
