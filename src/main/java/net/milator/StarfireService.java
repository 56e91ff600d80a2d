/*
 * Runs a server-side solar power for players: it registers Forge event handlers and a "starfire"
 * command, keeps each player's state in a compound tag stored in persistent data under TAG, and
 * pays for abilities from a "solar" energy bar. cast is the entry point for every ability. It
 * checks readiness and training, charges energy and a cooldown through spend, then sets timestamp
 * keys that update reads on each player tick to release charged shots, volleys and eye pulses and
 * to recharge the bar. Projectiles sit in the shared SHOTS list and shots advances them once per
 * server tick. sync sends clients a small visual snapshot. cleanup runs on logout, death,
 * dimension change or loss of the power, and clears timers, shots, attribute bonuses and the
 * per-player maps.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class StarfireService {
    /**
     * Power id passed to every ShowtimePower lookup for readiness, training and the power holder.
     */
    public static final ResourceLocation POWER =
            new ResourceLocation("sbs", "starfire");
    /**
     * Key of the state tag; the login, logout, death, dimension, clone and track handlers act only
     * when it is present.
     */
    static final String TAG = "sbs_starfire";
    public static final Map<UUID, CompoundTag> CLIENT = new HashMap<>();
    /**
     * Players that setup has run for; cleanup sends an empty state only to players found here, and
     * stopping cleans up everyone in it.
     */
    static final Map<UUID, ServerPlayer> LIVE = new HashMap<>();
    /**
     * Last snapshot sent to each player, kept as a copy; sync compares the next snapshot against
     * it.
     */
    static final Map<UUID, CompoundTag> LAST = new HashMap<>();
    /**
     * Time of the last send per player, read by sync for its 20-tick resend.
     */
    static final Map<UUID, Long> SYNC = new HashMap<>();
    /**
     * Every in-flight projectile from all players, shared across levels; room caps it at 512 in
     * total and 32 per owner.
     */
    static final List<Shot> SHOTS = new ArrayList<>();
    /**
     * Attribute ids, index-aligned with the bonus array in modifiers; ids missing from the
     * registry are skipped there.
     */
    static final String[] ATTRS = {
            "minecraft:generic.max_health", "minecraft:generic.armor",
            "minecraft:generic.armor_toughness", "minecraft:generic.attack_damage",
            "minecraft:generic.knockback_resistance", "palladium:flight_speed",
            "palladium:levitation_speed"
    };
    static CompoundTag data(ServerPlayer p) { return ShowtimePower.data(p, TAG); }
    static long now(ServerPlayer p) { return ShowtimePower.now(p); }
    static boolean ready(ServerPlayer p) { return ShowtimePower.ready(p, POWER); }
    static boolean trained(ServerPlayer p, String id) { return ShowtimePower.trained(p, POWER, id); }
    static IPowerHolder holder(ServerPlayer p) { return ShowtimePower.holder(p, POWER); }
    /**
     * Null when the player has no holder for POWER or the holder has no "solar" bar.
     */
    static EnergyBar bar(ServerPlayer p) { var h = holder(p); return h == null ? null : h.getEnergyBars().get("solar"); }
    static FlightHandler flight(Player p) { return ((PalladiumPlayerExtension) p).palladium$getFlightHandler(); }
    /**
     * floorMod keeps focus in 0..2 even for out-of-range stored values: 5 gives 2 and -1 gives 2.
     */
    static int focus(ServerPlayer p) { return Math.floorMod(data(p).m_128451_("focus"), 3); }

    /**
     * Reapplies the bar maximum on every call (320 with "mastery", 240 without), so training
     * changes take effect. The bar is filled to maximum only once, when "initialized" is first
     * set, and not at all for a RoguePowerHolder.
     */
    static void setup(ServerPlayer p) {
        EnergyBar b = bar(p);
        if (b == null) return;
        int max = trained(p, "mastery") ? 320 : 240;
        b.setMax(max); b.setOverriddenMaxValue(max);
        if (!data(p).m_128471_("initialized")) {
            if (!(holder(p) instanceof RoguePowerHolder)) b.set(max);
            data(p).m_128379_("initialized", true);
        }
        LIVE.put(p.m_20148_(), p);
    }

    /**
     * With on=true it applies every bonus. With on=false it removes them, returning early when
     * "stats_applied" was never set, so cleanup on an unpowered player changes nothing. Each
     * modifier's UUID is derived by name from the attribute id, which makes it the same on every
     * call and lets a new modifier replace the old one. Flight speed bonus: boost gives 2.05;
     * otherwise mastery gives 1.25 and no mastery gives 1, plus 0.25 in focus 0, e.g. mastery in
     * focus 0 gives 1.5.
     */
    static void modifiers(ServerPlayer p, boolean on) {
        var data = data(p);
        if (!on && !data.m_128471_("stats_applied")) return;
        data.m_128379_("stats_applied", on);
        int f = focus(p);
        boolean boost = data.m_128454_("boost_until") > now(p);
        // Bonuses in the same order as ATTRS
        double[] add = {16,
                f == 2 ? 18 : 12, 4,
                f == 2 ? 10 : 6, 0.30,
                boost ? 2.05 : (trained(p, "mastery") ? 1.25 : 1) + (f == 0 ? 0.25 : 0),
                0.24};
        float oldMax = p.m_21233_();
        // Math.max avoids division by zero. Example: 15 of 20 health gives 0.75; when max health
        // rises to 36, health is set to 27.
        float pct = p.m_21223_() / Math.max(1, oldMax);
        for (int i = 0; i < ATTRS.length; i++) {
            var attr = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(ATTRS[i]));
            AttributeInstance inst = attr == null ? null : p.m_21051_(attr);
            if (inst == null) continue;
            UUID id = UUID.nameUUIDFromBytes(("sbs:starfire/" + ATTRS[i]).getBytes(StandardCharsets.UTF_8));
            double value = on ? add[i] : 0;
            AttributeModifier old = inst.m_22111_(id);
            // An unchanged amount is left in place, because update calls this method on every
            // tick.
            if (old != null && old.m_22218_() == value) continue;
            // The old modifier is always removed first, and a zero value adds nothing, so turning
            // off leaves no modifier behind.
            inst.m_22120_(id);
            if (value != 0) inst.m_22118_(new AttributeModifier(id, "Tamaranean physiology", value,
                    AttributeModifier.Operation.ADDITION));
        }
        // Keep the same health fraction when max health changes
        if (p.m_21233_() != oldMax) p.m_21153_(Math.min(p.m_21233_(), pct * p.m_21233_()));
        // When no flight type is available any more, for example after the flight bonuses are
        // removed, any active flight is stopped.
        if (FlightHandler.getAvailableFlightType(p) == FlightHandler.FlightType.NONE && flight(p).getFlightType().isNotNull())
            flight(p).setFlightType(FlightHandler.FlightType.NONE);
    }

    /**
     * Refuses without charging when the bar is missing, too low, or the "cd_"+id time is still
     * ahead. On success it subtracts the cost, starts the cooldown and pushes "quiet_at" 40 ahead,
     * which pauses passive recharge. A cost of 0, as focus uses, still enforces the cooldown.
     */
    static boolean spend(ServerPlayer p, String id, int cost, int cd) {
        if (bar(p) == null || bar(p).get() < cost || data(p).m_128454_("cd_" + id) > now(p)) return false;
        bar(p).add(-cost);
        ShowtimePower.cooldown(p, data(p), id, cd);
        data(p).m_128356_("quiet_at", now(p) + 40);
        return true;
    }

    static void sound(ServerPlayer p, SoundEvent s, float pitch) {
        p.m_9236_().m_5594_(null, p.m_20183_(), s, SoundSource.PLAYERS, 0.5f, pitch);
    }

    // Alternates between the right and left hand on each call
    static Vec3 hand(ServerPlayer p) {
        // A stored 0 gives side 1 and stores 1 for the next call; a stored 1 gives side -1 and
        // stores 0.
        var data = data(p); int side = data.m_128451_("hand") == 0 ? 1 : -1;
        data.m_128405_("hand", side == 1 ? 1 : 0);
        // The sideways vector is built from yaw alone, so it stays horizontal whatever the pitch;
        // the point sits 0.32 below the eye, 0.32 to one side and 0.3 forward.
        Vec3 look = p.m_20154_(), right = new Vec3(Math.cos(Math.toRadians(p.m_146908_())), 0, Math.sin(Math.toRadians(p.m_146908_())));
        return p.m_146892_().m_82520_(0, -.32, 0).m_82549_(right.m_82490_(side * .32)).m_82549_(look.m_82490_(.3));
    }

    // Ray end along the look direction, cut short at unloaded chunks or the world border
    static Vec3 end(ServerPlayer p, double range) {
        Vec3 eye = p.m_146892_();
        // Walks in whole-block steps and keeps the last distance whose block is loaded and inside
        // the border. With range 40 and an unloaded chunk at 25, limit becomes 24. If distance 1
        // already fails, limit stays 0 and the clip is from the eye to itself.
        double limit = 0; for (double d = 1; d <= range; d++) {
            BlockPos q = BlockPos.m_274446_(eye.m_82549_(p.m_20154_().m_82490_(d)));
            if (p.m_9236_().m_46805_(q) && p.m_9236_().m_6857_().m_61937_(q)) limit = d; else break;
        }
        var hit = p.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(p.m_20154_().m_82490_(limit)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.m_82450_();
    }

    /**
     * Stops the eye beam at the entry point of the first target's box, inflated by 0.12. When the
     * eye is inside that box the clip is empty and the eye itself is returned.
     */
    static Vec3 beamEnd(ServerPlayer p) {
        Vec3 eye = p.m_146892_(), end = end(p, 40);
        LivingEntity e = first(p, eye, end, 0.12);
        return e == null ? end : e.m_20191_().m_82400_(.12).m_82371_(eye, end).orElse(eye);
    }

    /**
     * The search box covers the segment grown by inflate+1. A candidate must pass
     * ShowtimePower.target and either contain the start point or be crossed by the segment. The
     * nearest is chosen by squared distance to its entry point, so a box containing the start
     * scores 0 and wins. Returns null when there is none.
     */
    static LivingEntity first(ServerPlayer p, Vec3 eye, Vec3 end, double inflate) {
        return p.m_284548_().m_6443_(LivingEntity.class, new AABB(eye, end).m_82400_(inflate + 1),
                e -> ShowtimePower.target(p, e) && (e.m_20191_().m_82400_(inflate).m_82390_(eye) || e.m_20191_().m_82400_(inflate).m_82371_(eye, end).isPresent())).stream()
                .min(Comparator.comparingDouble(e -> eye.m_82557_(e.m_20191_().m_82400_(inflate).m_82371_(eye, end).orElse(eye)))).orElse(null);
    }

    /**
     * Example: a heavy shot in focus 1 deals 38 × 1.2 = 45.6 to a mob, or 10 × 1.2 = 12 to a
     * player.
     */
    static float damage(ServerPlayer p, LivingEntity e, float npc, float pvp) {
        return (e instanceof Player ? pvp : npc) * (focus(p) == 1 ? 1.2f : 1);
    }

    static void hit(ServerPlayer p, LivingEntity e, float npc, float pvp) {
        if (ShowtimePower.target(p, e) && !e.m_21254_())
            e.m_6469_(p.m_269291_().m_269104_(p, p), damage(p, e, npc, pvp));
    }

    /**
     * Counts the owner's shots with a fresh stream on each call, so the cost grows with the list
     * size.
     */
    static boolean room(ServerPlayer p) {
        return SHOTS.size() < 512 && SHOTS.stream().filter(s -> s.owner == p).count() < 32;
    }

    /**
     * The level is fixed at creation, so a shot ends once its owner is in another level. trail is
     * the last point an effect was drawn from. range is 64 with mastery and 48 without.
     */
    static final class Shot {
        final ServerPlayer owner; final ServerLevel level; Vec3 at, trail, direction; final boolean heavy; final double range; double travelled; int age;
        Shot(ServerPlayer o, Vec3 at, Vec3 d, boolean heavy) { owner = o; level = o.m_284548_(); this.at = at; trail = at; direction = d.m_82541_(); this.heavy = heavy; range = trained(o, "mastery") ? 64 : 48; }
    }

    /**
     * Aims from the hand point to where the look ray ends, so bolts converge on the crosshair.
     * When the eye-to-hand line is blocked the bolt starts at the eye, and a near-zero direction
     * falls back to the look vector. yaw and pitch then rotate the normalized direction to spread
     * volley bolts. Returns false only when there is no room.
     */
    static boolean launch(ServerPlayer p, boolean heavy, double yaw, double pitch) {
        if (!room(p)) return false;
        Vec3 from = hand(p), to = end(p, trained(p, "mastery") ? 64 : 48);
        if (!ShowtimePower.clear(p, p.m_146892_(), from)) from = p.m_146892_();
        Vec3 direction = to.m_82546_(from); if (direction.m_82556_() < 1.0E-6) direction = p.m_20154_();
        direction = direction.m_82541_().m_82524_((float) yaw).m_82496_((float) pitch);
        SHOTS.add(new Shot(p, from, direction, heavy)); return true;
    }

    static void shots() {
        // Iterates a copy because shots are removed mid-loop. The contains check skips shots
        // already removed during this pass, for example by a cleanup that a hit triggered.
        for (Shot s : List.copyOf(SHOTS)) { if (!SHOTS.contains(s)) continue; var p = s.owner;
            // age++ is post-increment, so a shot moves at ages 0 through 43 and is dropped on its
            // 45th check at the latest.
            if (p.m_213877_() || p.m_284548_() != s.level || !ready(p) || s.age++ >= 44 || s.travelled >= s.range) { SHOTS.remove(s); continue; }
            // A heavy shot steps 1.55 and a light one 2.1, clamped to the remaining range: at 47
            // of 48 the last step is 1.
            Vec3 next = s.at.m_82549_(s.direction.m_82490_(Math.min(s.heavy ? 1.55 : 2.1, s.range - s.travelled)));
            if (!s.level.m_46805_(BlockPos.m_274446_(next)) || !s.level.m_6857_().m_61937_(BlockPos.m_274446_(next))) { SHOTS.remove(s); continue; }
            // Blocks are clipped first and entities are searched only up to the block hit point,
            // so targets behind a wall are not struck.
            var block = s.level.m_45547_(new ClipContext(s.at, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            Vec3 candidate = block.m_82450_(); var entity = first(p, s.at, candidate, s.heavy ? .28 : .16);
            boolean stop = entity != null || block.m_6662_() != HitResult.Type.MISS; if (entity != null) candidate = entity.m_20191_().m_82400_(s.heavy ? .28 : .16).m_82371_(s.at, candidate).orElse(s.at);
            // An effect is sent on every other tick and on impact, from the previous trail point,
            // so the drawn segments join up.
            s.travelled += s.at.m_82554_(candidate); s.at = candidate; if (s.age % 2 == 0 || stop) { StarfireNetwork.effect(p, s.heavy ? 1 : 0, s.trail, s.at, 5); s.trail = s.at; }
            // A direct hit deals 14 (4 to players) for a light shot or 38 (10) for a heavy one.
            // Splash reaches up to six other targets whose box centre lies within 2.5 of the
            // impact, given 6.25 as a squared distance. Each needs a clear line and takes 14 (3).
            if (stop) { if (entity != null) hit(p, entity, s.heavy ? 38 : 14, s.heavy ? 10 : 4);
                // Heavy shots splash nearby targets
                if (s.heavy) s.level.m_6443_(LivingEntity.class, new AABB(candidate, candidate).m_82400_(2.5), e -> e != entity && ShowtimePower.target(p, e) && e.m_20191_().m_82399_().m_82557_(s.at) < 6.25).stream().limit(6).toList().forEach(e -> { if (ShowtimePower.clear(p, s.at, e.m_20191_().m_82399_())) hit(p, e, 14, 3); });
                StarfireNetwork.effect(p, 2, s.at, s.at, 16); SHOTS.remove(s); }
        }
    }

    /**
     * One beam pulse against the first target within 40; it returns 1 whether or not anything was
     * hit.
     */
    static int eyes(ServerPlayer p) {
        Vec3 eye = p.m_146892_(), end = end(p, 40);
        LivingEntity e = first(p, eye, end, .12); if (e != null) hit(p, e, 18, 4.5f);
        return 1;
    }

    /**
     * Returns 1 when the ability fires and 0 when it is refused; this is the command's result.
     * dismiss needs only the state tag, not readiness, and reapplies or removes bonuses to match
     * ready.
     */
    public static int cast(ServerPlayer p, String id) {
        if (id.equals("dismiss")) { if (!p.getPersistentData().m_128441_(TAG)) return 0; cancel(p); modifiers(p, ready(p)); sync(p); return 1; }
        // Every other ability needs the power ready and the id trained; setup ensures the bar
        // maximum and the LIVE entry first.
        if (!ready(p) || !trained(p, id)) return 0; setup(p); CompoundTag d = data(p);
        // Costs nothing but has a cooldown of 40. Focus cycles 0→1→2→0, and modifiers reapplies
        // the focus-dependent bonuses at once; the message and pitch use the new focus.
        if (id.equals("focus")) { if (!spend(p, id, 0, 40)) return 0; d.m_128405_("focus", (focus(p) + 1) % 3); modifiers(p, true);
            ShowtimePower.tell(p, new String[]{"Joy: let the sky carry you.", "Fury: every starbolt burns brighter.", "Confidence: stand your ground."}[focus(p)]);
            sound(p, SoundEvents.f_144243_, 1 + focus(p) * .15f); sync(p); return 1; }
        // Blocked while charging, while the eye beam is on, or while a volley is pending. It costs
        // 9 in focus 1 and 7 otherwise, and "hands_until" drives the client hand glow.
        if (id.equals("bolts")) { if (d.m_128441_("charge_until") || d.m_128454_("eyes_until") > now(p) || d.m_128451_("volley") > 0 || !room(p) || !spend(p, id, focus(p) == 1 ? 9 : 7, 6)) return 0;
            launch(p, false, 0, 0); d.m_128356_("hands_until", now(p) + 8); sound(p, SoundEvents.f_11933_, 1.65f); sync(p); return 1; }
        // Ends the eye beam and any volley. update fires the heavy shot when "charge_until" is
        // reached, and a hit of 6 or more in hurt can break the charge first.
        if (id.equals("charged")) { if (d.m_128441_("charge_until") || !room(p) || !spend(p, id, 38, 140)) return 0; d.m_128473_("eyes_until"); d.m_128405_("volley", 0);
            d.m_128356_("charge_until", now(p) + 24); sound(p, SoundEvents.f_11739_, 1.3f); sync(p); return 1; }
        if (id.equals("barrage")) { if (!FlightVisualState.flying(p)) { ShowtimePower.tell(p, "Take flight before the starbolt shower."); return 0; }
            // next_volley is set to now, so update fires the first of the 8 bolts on its next run.
            if (d.m_128441_("charge_until") || !room(p) || !spend(p, id, 48, 240)) return 0; d.m_128473_("eyes_until"); d.m_128405_("volley", 8); d.m_128356_("next_volley", now(p)); sync(p); return 1; }
        // Only 10 energy is required here; update charges 10 for each pulse while "eyes_until"
        // lies ahead.
        if (id.equals("eyes")) { if (d.m_128441_("charge_until") || d.m_128451_("volley") > 0 || bar(p).get() < 10) return 0;
            d.m_128356_("eyes_until", now(p) + 4); sync(p); return 1; }
        // Direct hit on the target from ShowtimePower.aim for 30 (9 to players), followed by a
        // knockback call with strength 0.9 and the x/z offset from target to player.
        if (id.equals("strike")) { LivingEntity e = ShowtimePower.aim(p, 4, .25); if (e == null || !spend(p, id, 22, 100)) return 0;
            e.m_6469_(p.m_269291_().m_269075_(p), damage(p, e, 30, 9)); e.m_147240_(.9, p.m_20185_() - e.m_20185_(), p.m_20189_() - e.m_20189_());
            StarfireNetwork.effect(p, 3, p.m_146892_().m_82520_(0, -.3, 0), e.m_20191_().m_82399_(), 16); sound(p, SoundEvents.f_12057_, 1.3f); return 1; }
        // Hits at most 12 targets within 6; each needs a clear line from the eye to its box
        // centre, takes 24 (6) and gets knockback 1.2.
        if (id.equals("starburst")) { if (!spend(p, id, 44, 300)) return 0; d.m_128473_("eyes_until");
            var close = ShowtimePower.nearby(p, 6).stream().limit(12).toList();
            for (var e : close) if (ShowtimePower.clear(p, p.m_146892_(), e.m_20191_().m_82399_())) { hit(p, e, 24, 6);
                e.m_147240_(1.2, p.m_20185_() - e.m_20185_(), p.m_20189_() - e.m_20189_()); }
            StarfireNetwork.effect(p, 5, p.m_20182_().m_82520_(0, 1, 0), p.m_20182_().m_82520_(0, 1, 0), 26); sound(p, SoundEvents.f_11930_, .8f); return 1; }
        // Requires flight. modifiers sees the new "boost_until" and applies the 2.05 flight bonus;
        // update removes the key at expiry, and the next modifiers call reverts the bonus.
        if (id.equals("boost")) { if (!FlightVisualState.flying(p) || !spend(p, id, 30, 240)) return 0;
            d.m_128356_("boost_until", now(p) + 80); modifiers(p, true); sound(p, SoundEvents.f_11932_, 1.2f); sync(p); return 1; }
        return 0;
    }

    /**
     * Visual state only; "beam_range" is written only while the eye beam is on.
     */
    static CompoundTag snapshot(ServerPlayer p) {
        CompoundTag d = data(p), s = new CompoundTag(); s.m_128379_("active", ready(p)); s.m_128405_("focus", focus(p));
        boolean eyes = d.m_128454_("eyes_until") > now(p); s.m_128379_("eyes", eyes); if (eyes) s.m_128350_("beam_range", (float) p.m_146892_().m_82554_(beamEnd(p)));
        s.m_128379_("hands", d.m_128454_("hands_until") > now(p) || d.m_128451_("volley") > 0);
        s.m_128379_("boost", d.m_128454_("boost_until") > now(p)); s.m_128379_("charging", d.m_128441_("charge_until")); return s;
    }

    // Sends only on change, or at least once every 20 ticks
    static void sync(ServerPlayer p) { CompoundTag snapshot = snapshot(p); if (snapshot.equals(LAST.get(p.m_20148_())) && now(p) - SYNC.getOrDefault(p.m_20148_(), 0L) < 20) return;
        // Also stores the send time read by the 20-tick check.
        LAST.put(p.m_20148_(), snapshot.m_6426_()); SYNC.put(p.m_20148_(), now(p)); StarfireNetwork.state(p, snapshot); }
    /**
     * Skips players with neither a state tag nor a holder, and cleans up on every tick while the
     * power is not ready. setup and modifiers run before anything spends, so the bar maximum is
     * current.
     */
    static void update(ServerPlayer p) {
        if (!p.getPersistentData().m_128441_(TAG) && holder(p) == null) return; if (!ready(p)) { cleanup(p); return; } setup(p); modifiers(p, true); CompoundTag d = data(p); long now = now(p);
        // While the beam is on it pulses every 10 ticks for 10 energy; a failed spend ends the
        // beam.
        if (d.m_128454_("eyes_until") > now && now >= d.m_128454_("next_eyes")) { if (spend(p, "eye_pulse", 10, 10)) { d.m_128356_("next_eyes", now + 10); eyes(p); } else d.m_128473_("eyes_until"); }
        if (d.m_128441_("charge_until") && d.m_128454_("charge_until") <= now) { d.m_128473_("charge_until"); launch(p, true, 0, 0); sound(p, SoundEvents.f_11928_, .7f); }
        // Volley count n goes 8 down to 1, one bolt every 2 ticks. The yaw offset cycles through
        // -0.035, 0 and 0.035, and pitch alternates ±0.018; n=8 gives yaw 0.035 and pitch -0.018.
        // Landing or a full SHOTS list ends the volley.
        if (d.m_128451_("volley") > 0 && d.m_128454_("next_volley") <= now) { if (FlightVisualState.flying(p) && room(p)) { int n = d.m_128451_("volley"); launch(p, false, (n % 3 - 1) * .035, (n % 2 * 2 - 1) * .018); d.m_128405_("volley", n - 1); d.m_128356_("next_volley", now + 2); d.m_128356_("quiet_at", now + 40); } else d.m_128405_("volley", 0); }
        if (d.m_128441_("boost_until") && d.m_128454_("boost_until") <= now) d.m_128473_("boost_until");
        // Passive recharge, faster under open daytime sky
        if (p.f_19797_ % 20 == 0 && d.m_128454_("quiet_at") <= now && !d.m_128441_("charge_until") && d.m_128454_("eyes_until") <= now)
            bar(p).add((trained(p, "mastery") ? 8 : 6) + (p.m_9236_().m_46461_() && p.m_9236_().m_45527_(p.m_20183_()) ? 6 : 0));
        // Requested every 4 ticks; sync itself drops unchanged snapshots.
        if (p.f_19797_ % 4 == 0) sync(p);
    }
    /**
     * Matches shots by UUID, so shots owned by an earlier entity of the same player are removed
     * too. The bar and cooldowns are left alone.
     */
    static void cancel(ServerPlayer p) { CompoundTag d = data(p); for (String k : List.of("charge_until", "eyes_until", "hands_until", "boost_until")) d.m_128473_(k); d.m_128405_("volley", 0); SHOTS.removeIf(s -> s.owner.m_20148_().equals(p.m_20148_())); }
    /**
     * The empty state is sent only to players present in LIVE.
     */
    public static void cleanup(ServerPlayer p) { boolean live = LIVE.remove(p.m_20148_()) != null; cancel(p); modifiers(p, false); if (live) StarfireNetwork.state(p, new CompoundTag()); LAST.remove(p.m_20148_()); SYNC.remove(p.m_20148_()); }

    /**
     * Only the END phase, for server players.
     */
    @SubscribeEvent public static void playerTick(TickEvent.PlayerTickEvent e) { if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p) update(p); }
    /**
     * Advances every player's shots once per server tick.
     */
    @SubscribeEvent public static void serverTick(TickEvent.ServerTickEvent e) { if (e.phase == TickEvent.Phase.END) shots(); }
    /**
     * Cuts damage by 20% except for sources carrying that damage tag, and delays recharge by 60.
     * The charge breaks when the reduced amount is still at least 6: a raw 7.5 becomes 6 and
     * breaks it, while a raw 7 becomes 5.6 and does not.
     */
    @SubscribeEvent public static void hurt(LivingHurtEvent e) { if (e.getEntity() instanceof ServerPlayer p && ready(p) && !e.getSource().m_269533_(DamageTypeTags.f_268738_)) { e.setAmount(e.getAmount() * .8f); data(p).m_128356_("quiet_at", now(p) + 60); if (e.getAmount() >= 6 && data(p).m_128441_("charge_until")) { data(p).m_128473_("charge_until"); ShowtimePower.tell(p, "Your focus broke. Breathe, then try again."); sync(p); } } }
    @SubscribeEvent public static void fall(LivingFallEvent e) { if (e.getEntity() instanceof ServerPlayer p && ready(p)) e.setCanceled(true); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) cleanup(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) cleanup(p); }
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) cleanup(p); }
    /**
     * Copies the state to the new entity without its timers or "stats_applied", so modifiers
     * applies the bonuses again. Focus, "initialized" and cooldowns are carried over.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) { if (!e.getOriginal().getPersistentData().m_128441_(TAG)) return; CompoundTag d = e.getOriginal().getPersistentData().m_128469_(TAG).m_6426_(); for (String k : List.of("charge_until", "eyes_until", "hands_until", "boost_until", "stats_applied")) d.m_128473_(k); d.m_128405_("volley", 0); e.getEntity().getPersistentData().m_128365_(TAG, d); }
    /**
     * Clears timers and volley saved from the last session.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) cancel(p); }
    /**
     * Gives a player who starts watching the current snapshot straight away.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking e) { if (e.getEntity() instanceof ServerPlayer watcher && e.getTarget() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) StarfireNetwork.to(watcher, p, snapshot(p)); }
    /**
     * Iterates a copy because cleanup removes entries from LIVE.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent e) { for (var p : List.copyOf(LIVE.values())) cleanup(p); SHOTS.clear(); LIVE.clear(); LAST.clear(); SYNC.clear(); }
    @SubscribeEvent public static void commands(RegisterCommandsEvent e) {
        // The bare command prints help; each subcommand runs cast for the command's player and
        // returns its result.
        var r = Commands.m_82127_("starfire").executes(c -> { ShowtimePower.tell(c.getSource().m_81375_(), "Starfire: bolts (hold), focus, charged, barrage, eyes (hold), strike, starburst, boost, dismiss. Train and bind abilities in Palladium."); return 1; });
        for (String id : List.of("bolts", "focus", "charged", "barrage", "eyes", "strike", "starburst", "boost", "dismiss")) r.then(Commands.m_82127_(id).executes(c -> cast(c.getSource().m_81375_(), id)));
        e.getDispatcher().register(r);
    }
}
