/*
 * Runs a wand-based spell power on the server. Commands and wand use enter through cast, selected
 * or cycle, which check readiness and training. spell() then checks aim or placement, charges the
 * "focus" bar through pay(), applies the effect, and records the cast with performed() before
 * syncing a state snapshot to the client. Two static collections are shared across players: HOLDS
 * holds active binds keyed by caster UUID, and RABBITS tracks live rabbits. serverTick steers each
 * hold every tick, and the player tick refills focus and clears per-player state while the power
 * is unavailable. Event handlers reduce damage and reflect projectiles during a ward, break binds
 * on damage, and wipe transient NBT on logout, death, respawn clone, dimension change and login.
 */
package net.milator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class ZatannaService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "zatanna");
    /**
     * Order matters: an action's index is its bit in the "routine" mask, the order cycle() steps
     * through, and the order of /zatanna subcommands. "reset" is handled in cast() before spell(),
     * so it never sets a routine bit.
     */
    public static final List<String> ACTIONS = List.of("bolt", "push", "bind", "elements", "ward", "vanish", "heal", "rabbit", "encore", "finale", "reset");
    public static final Map<String, String> WORDS = Map.ofEntries(
            Map.entry("bolt", "TSALB!"), Map.entry("push", "HSUP!"), Map.entry("bind", "DLOH!"),
            Map.entry("elements", "NRUB!"), Map.entry("frost", "EZEERF!"), Map.entry("ward", "NRUTER!"),
            Map.entry("vanish", "RAEPASID!"), Map.entry("heal", "LAEH!"), Map.entry("rabbit", "TIBBAR!"),
            Map.entry("encore", "EROCNE!"), Map.entry("finale", "DNARG ELANIF!"), Map.entry("reset", "ESAELER!"));
    /**
     * Each caster has at most one bind, because the map is keyed by the caster's UUID. The bind
     * case refuses new entries once 48 exist, and the map is emptied when the server stops.
     */
    static final Map<UUID, Hold> HOLDS = new HashMap<>();
    /**
     * Filled on spawn and when a rabbit joins a server level. Entries that report removal are
     * pruned every server tick and again before the rabbit spell counts them.
     */
    static final Set<ZatannaRabbit> RABBITS = new HashSet<>();
    /**
     * Only these spells are stored as "last_spell", so only they can be replayed by Encore.
     */
    static final Set<String> REPEATABLE = Set.of("bolt", "push", "elements", "heal", "finale");

    /**
     * The anchor is fixed at bind time, 0.65 above the target's position. until is 40 ticks ahead
     * for players and 70 for other entities. resistance counts the ticks a bound player has spent
     * sneaking.
     */
    static final class Hold {
        final ServerPlayer owner; final LivingEntity target; final Vec3 anchor; final long until; int resistance;
        Hold(ServerPlayer owner, LivingEntity target) {
            this.owner = owner; this.target = target; this.anchor = target.m_20182_().m_82520_(0, 0.65, 0);
            this.until = now(owner) + (target instanceof Player ? 40 : 70);
        }
    }

    /**
     * Returns null when Dampening blocks this power or the player has no holder for it. bar(),
     * setup() and the rabbit refund rely on that null.
     */
    public static IPowerHolder holder(Player player) {
        if (Dampening.blocked(player, POWER)) return null;
        return PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().get(POWER)).orElse(null);
    }

    static boolean trained(ServerPlayer player, String action) { return ShowtimePower.trained(player, POWER, action); }
    static CompoundTag data(ServerPlayer player) { return ShowtimePower.data(player, "sbs_zatanna"); }
    static long now(ServerPlayer player) { return ShowtimePower.now(player); }
    static EnergyBar bar(ServerPlayer player) { IPowerHolder holder = holder(player); return holder == null ? null : holder.getEnergyBars().get("focus"); }

    /**
     * Needs the shared power to be ready, rejects players in the forms checked on the other
     * services, and rejects Clayface form values above 1.
     */
    public static boolean ready(ServerPlayer player) {
        return ShowtimePower.ready(player, POWER) && BeastBoyService.form(player).m_128456_() && AnimalChannelService.form(player).m_128456_() && ClayfaceService.form(player) <= 1;
    }

    static void tell(ServerPlayer player, String message) { player.m_5661_(Component.m_237113_("[Zatanna] " + message), true); }
    static void sound(ServerPlayer player, SoundEvent sound, float pitch) { player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, 0.55F, pitch); }
    /**
     * Carrying the wand adds 12 blocks to every range, so bolt reaches 40 instead of 28.
     */
    static double reach(ServerPlayer player, double base) { return base + (ZatannaContent.wand(player) ? 12 : 0); }

    /**
     * Ray-traces only block collision shapes from the eye along the look vector, ignoring fluids.
     * When nothing is hit, the result is the ray's end point, so callers always get a usable
     * position.
     */
    static Vec3 aim(ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        HitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.m_82450_();
    }

    /**
     * Uses the off hand only when the wand is in the off hand and not the main hand, and flips the
     * side sign for left-handed players. If the line from eye to hand point is blocked, it falls
     * back to the eye so effects do not start inside a wall.
     */
    static Vec3 hand(ServerPlayer player) {
        boolean offhand = !player.m_21205_().m_150930_(ZatannaContent.WAND.get()) && player.m_21206_().m_150930_(ZatannaContent.WAND.get());
        int side = player.m_5737_() == HumanoidArm.RIGHT ? 1 : -1;
        Vec3 paladium = PowerplexService.hand(player, offhand ? (float) -side : side);
        return ShowtimePower.clear(player, player.m_146892_(), paladium) ? paladium : player.m_146892_();
    }

    static void fx(ServerPlayer player, String action, LivingEntity target, Vec3 from, Vec3 to, int number) {
        ZatannaNetwork.fx(player, target == null ? -1 : target.m_19879_(), action, from, to, number);
    }

    /**
     * Player targets take 32% and Encore adds 20%. A 20-point bolt becomes 6.4 against a player,
     * or 7.68 on Encore. Returns 0 when the target is invalid, line of sight from eye to box
     * centre is blocked, or the hurt call refuses. Callers apply knockback and status effects only
     * on a positive result.
     */
    static float hit(ServerPlayer player, LivingEntity target, float amount, boolean encore) {
        if (target instanceof Player) amount *= 0.32F;
        amount *= encore ? 1.2F : 1F;
        if (!ShowtimePower.target(player, target) || !ShowtimePower.clear(player, player.m_146892_(), target.m_20191_().m_82399_())) return 0F;
        return target.m_6469_(player.m_269291_().m_269104_(player, player), amount) ? amount : 0F;
    }

    /**
     * Gates bind and rabbit. It excludes rabbits, entities judged massive, entities in either
     * mount state checked here, and entities whose "sbs_zatanna_resist" tick is still in the
     * future. release() sets that tick 100 ticks ahead, so a freed target cannot be re-bound at
     * once. Players under the other listed services' control are excluded too.
     */
    static boolean canControl(ServerPlayer player, LivingEntity target) {
        return ShowtimePower.target(player, target) && !(target instanceof ZatannaRabbit) && !ScarletService.massive(target) && !target.m_20159_() && !target.m_20160_()
                && target.getPersistentData().m_128454_("sbs_zatanna_resist") <= now(player) && (!(target instanceof Player other) || (!DeadmanGhost.active(other)
                && !DeadmanService.controlled(other) && !NegativeManService.projecting(other) && !StarroService.controlled(other) && !CompressService.captured(other)));
    }

    /**
     * Encore casts cost nothing. With the wand, cost is 85% rounded up with a minimum of 1: 9
     * becomes ceil(7.65)=8, and 65 becomes ceil(55.25)=56. "breath_until" blocks every cast,
     * Encore included, for 3 ticks after any payment. Per-action cooldowns are checked and set
     * only when not encore.
     */
    static boolean pay(ServerPlayer player, String action, int amount, int cooldown, boolean encore) {
        CompoundTag saved = data(player); EnergyBar bar = bar(player);
        int cost = encore ? 0 : (ZatannaContent.wand(player) ? Math.max(1, (int) Math.ceil(amount * 0.85D)) : amount);
        if (bar == null || bar.get() < cost || saved.m_128454_("breath_until") > now(player) || (!encore && saved.m_128454_("cd_" + action) > now(player))) {
            tell(player, "That spell needs more Focus or a moment to recover."); return false;
        }
        bar.add(-cost); saved.m_128356_("breath_until", now(player) + 3); if (!encore) ShowtimePower.cooldown(player, saved, action, cooldown); return true;
    }

    /**
     * Runs only after a spell returns success. "cast"/"cast_until" drive a 14-tick casting state
     * in the snapshot, and the swing uses whichever hand holds the wand, by the same rule as
     * hand().
     */
    static void performed(ServerPlayer player, String action, boolean encore) {
        CompoundTag saved = data(player); saved.m_128356_("cast_until", now(player) + 14); saved.m_128359_("cast", action);
        player.m_21011_(!player.m_21205_().m_150930_(ZatannaContent.WAND.get()) && player.m_21206_().m_150930_(ZatannaContent.WAND.get()) ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);
        sound(player, SoundEvents.f_144243_, encore ? 1.65F : 1.2F);
        if (!encore) {
            // Stores the crouch state with the spell so Encore can replay the frost or fire
            // variant of elements.
            if (REPEATABLE.contains(action)) { saved.m_128359_("last_spell", action); saved.m_128379_("last_ice", player.m_6144_()); }
            if (ZatannaContent.hat(player)) {
                // An expired routine window starts the mask again from zero before this spell's
                // bit is added.
                if (now(player) > saved.m_128454_("routine_until")) saved.m_128405_("routine", 0);
                // each distinct spell sets its own bit; three bits load Encore
                int index = ACTIONS.indexOf(action);
                // Bolt (bit 0), push (bit 1) and bolt again give 0b11, a count of 2. Adding bind
                // (bit 2) gives 0b111 = 7, and the count of 3 arms Encore. Repeating a spell never
                // adds to the count.
                if (index >= 0) saved.m_128405_("routine", saved.m_128451_("routine") | (1 << index));
                // Each counted spell extends the window to 400 ticks from now, so the three spells
                // need not fall within one fixed span.
                saved.m_128356_("routine_until", now(player) + 400);
            }
        }
        sync(player);
    }

    /**
     * The list skips reset, untrained actions, and rabbit/encore when no hat is worn. An empty or
     * unknown "selected" gives indexOf -1, so the next pick is index 0. With four choices and the
     * selection at index 3, (3+1)%4 wraps back to 0.
     */
    public static void cycle(ServerPlayer player) {
        if (!ready(player)) return;
        List<String> actions = ACTIONS.stream().filter(action -> !action.equals("reset") && trained(player, action) && (!Set.of("rabbit", "encore").contains(action) || ZatannaContent.hat(player))).toList();
        if (actions.isEmpty()) return;
        CompoundTag saved = data(player);
        String next = actions.get((actions.indexOf(saved.m_128461_("selected")) + 1) % actions.size());
        saved.m_128359_("selected", next); tell(player, "Wand: " + WORDS.get(next) + " / " + next);
    }

    /**
     * Falls back to bolt when the stored choice is unknown or untrained. cast() still returns 0 if
     * bolt itself is untrained.
     */
    public static int selected(ServerPlayer player) {
        String selected = data(player).m_128461_("selected");
        return cast(player, ACTIONS.contains(selected) && trained(player, selected) ? selected : "bolt");
    }

    /**
     * Returns 1 on success and 0 otherwise; the value becomes the command result. Reset skips the
     * readiness check so a player can always clear state. setup() runs first so the focus bar has
     * its maximum before pay() reads it.
     */
    public static int cast(ServerPlayer player, String action) {
        if (action.equals("reset")) { cleanup(player); return 1; }
        if (!ACTIONS.contains(action) || !ready(player) || !trained(player, action)) return 0;
        setup(player);
        // Bind toggles: casting it while already holding something frees the hold instead of
        // paying again.
        if (action.equals("bind") && HOLDS.containsKey(player.m_20148_())) { release(player); return 1; }
        if (action.equals("encore")) {
            CompoundTag saved = data(player); String last = saved.m_128461_("last_spell");
            // Encore's own cooldown is checked here because pay() skips cooldown checks for encore
            // calls.
            if (!ZatannaContent.hat(player) || now(player) > saved.m_128454_("routine_until") || Integer.bitCount(saved.m_128451_("routine")) < 3 || !REPEATABLE.contains(last) || !trained(player, last) || now(player) < saved.m_128454_("cd_encore")) {
                tell(player, "Wear the hat and perform three different spells. Encore repeats your latest attack or healing spell."); return 0;
            }
            // The crouch flag is swapped to the saved one for the replay, since elements reads it
            // to choose frost. finally restores it even if the spell throws.
            boolean crouched = player.m_6144_(); player.m_20260_(saved.m_128471_("last_ice"));
            int result; try { result = spell(player, last, true); } finally { player.m_20260_(crouched); }
            // Only a successful replay clears the routine mask and starts the 600-tick Encore
            // cooldown, so a failed replay keeps the routine loaded.
            if (result == 1) { saved.m_128405_("routine", 0); ShowtimePower.cooldown(player, saved, "encore", 600); fx(player, "encore", player, player.m_20182_(), player.m_20182_(), 32); sync(player); }
            return result;
        }
        return spell(player, action, false);
    }

    /**
     * Each case checks targets or placement before pay(), so a missed aim returns 0 without
     * spending focus or cooldown. push, ward and finale pay without needing a target. Every
     * success path falls through to performed().
     */
    static int spell(ServerPlayer player, String action, boolean encore) {
        CompoundTag saved = data(player); double range = reach(player, 28); Vec3 from = hand(player);
        switch (action) {
            // Fires even with no entity, aiming at the block hit point, with a 0.22 aim tolerance.
            // Cost 9, cooldown 12 ticks.
            case "bolt" -> { LivingEntity target = ShowtimePower.aim(player, range, 0.22D); Vec3 to = target == null ? aim(player, range) : target.m_20191_().m_82399_(); if (!pay(player, action, 9, 12, encore)) return 0; if (target != null) hit(player, target, 20F, encore); fx(player, "bolt", null, from, to, 14); }
            // Hits up to 8 entities within 8 blocks whose direction from the player has a dot
            // product above 0.25 with the look vector, a cone of about 75.5 degrees each side.
            // Only damaged targets are thrown 1.25 outward and 0.35 up, and the flag set after the
            // velocity marks it for sending.
            case "push" -> { if (!pay(player, action, 18, 80, encore)) return 0; Vec3 look = player.m_20154_(); for (LivingEntity target : ShowtimePower.nearby(player, 8D).stream().filter(entity -> entity.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82526_(look) > 0.25D).limit(8).toList()) if (hit(player, target, 14F, encore) > 0F) { target.m_20256_(target.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(1.25D).m_82520_(0, 0.35D, 0)); target.f_19864_ = true; } fx(player, "push", null, from, aim(player, 8D), 24); }
            // Refuses targets already held by any caster. The bound player is told how to break
            // free, matching the sneak counter in holds() and the damage check in hurt().
            case "bind" -> { LivingEntity target = ShowtimePower.aim(player, range, 0.3D); if (target == null || !canControl(player, target) || HOLDS.values().stream().anyMatch(hold -> hold.target == target) || HOLDS.size() >= 48) return 0; if (!pay(player, action, 20, 120, encore)) return 0; HOLDS.put(player.m_20148_(), new Hold(player, target)); fx(player, "bind", target, target.m_20182_(), target.m_20182_().m_82520_(0, target.m_20206_(), 0), 70); if (target instanceof ServerPlayer other) tell(other, "DLOH! Hold Sneak to unravel the bindings; damage also breaks them."); }
            // Crouching picks frost: 18 damage, 180 frozen ticks added but capped at the freeze
            // threshold plus 180, and slowness 100 ticks at amplifier 1, with continue skipping
            // the fire. Otherwise 28 damage and 4 seconds of fire. Victims need their box centre
            // within 3 blocks of the point (squared distance under 9), up to 8 of them.
            case "elements" -> { LivingEntity target = ShowtimePower.aim(player, range, 0.2D); Vec3 point = target == null ? aim(player, range) : target.m_20191_().m_82399_(); if (!pay(player, action, 26, 100, encore)) return 0; boolean frost = player.m_6144_(); for (LivingEntity victim : player.m_284548_().m_6443_(LivingEntity.class, new AABB(point, point).m_82400_(3), entity -> ShowtimePower.target(player, entity) && entity.m_20191_().m_82399_().m_82557_(point) < 9).stream().limit(8).toList()) if (hit(player, victim, frost ? 18F : 28F, encore) > 0F) { if (frost) { victim.m_146917_(Math.min(victim.m_146891_() + 180, victim.m_146888_() + 180)); victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1, false, false, true)); continue; } victim.m_20254_(4); } fx(player, frost ? "frost" : "elements", null, from, point, 28); }
            // Gives 100 ticks of ward with 3 reflections, read by hurt() and projectile().
            case "ward" -> { if (!pay(player, action, 24, 200, encore)) return 0; saved.m_128356_("ward_until", now(player) + 100); saved.m_128405_("reflections", 3); fx(player, "ward", player, player.m_20182_(), player.m_20182_(), 24); }
            // The goal is the aimed point pulled 0.85 back along the look and lowered by eye
            // height, so the feet land where the eyes aimed. It is refused when under 1 block
            // away, unloaded, outside the world border, within 1 block of the height limits,
            // colliding, or containing liquid. Fall distance is reset after the move.
            case "vanish" -> { Vec3 goal = aim(player, reach(player, 16)).m_82546_(player.m_20154_().m_82490_(0.85D)).m_82520_(0, -player.m_20192_(), 0); AABB box = player.m_20191_().m_82383_(goal.m_82546_(player.m_20182_())); if (player.m_20238_(goal) < 1 || !player.m_9236_().m_46805_(BlockPos.m_274446_(goal)) || !player.m_9236_().m_6857_().m_61935_(box) || goal.f_82480_ < player.m_9236_().m_141937_() + 1 || goal.f_82480_ + player.m_20206_() > player.m_9236_().m_151558_() - 1 || !player.m_9236_().m_45756_(player, box) || player.m_9236_().m_46855_(box)) return 0; if (!pay(player, action, 22, 100, encore)) return 0; Vec3 origin = player.m_20182_(); player.m_8999_(player.m_284548_(), goal.f_82479_, goal.f_82480_, goal.f_82481_, player.m_146908_(), player.m_146909_()); player.f_19789_ = 0; fx(player, "vanish", null, origin, goal, 28); sound(player, SoundEvents.f_11852_, 1.5F); }
            // Range is reach(12) capped at 24, so 12 without the wand and 24 with it. With no
            // aimed target the caster heals self. A target at full health, without the two effects
            // checked and not burning, returns 0 before paying.
            case "heal" -> { LivingEntity target = RavenService.target(player, reach(player, 12) > 24 ? 24 : (int) reach(player, 12), true); if (target == null) target = player; if (target.m_21223_() >= target.m_21233_() && !target.m_21023_(MobEffects.f_19614_) && !target.m_21023_(MobEffects.f_19615_) && !target.m_6060_()) return 0; if (!pay(player, action, 28, 180, encore)) return 0; target.m_5634_(encore ? 12F : 10F); target.m_21195_(MobEffects.f_19614_); target.m_21195_(MobEffects.f_19615_); target.m_20095_(); fx(player, "heal", target, from, target.m_20191_().m_82399_(), 40); }
            // Caps are 32 rabbits overall and 3 per caster. If adding the rabbit to the level
            // fails, the focus is refunded (28 with the wand, matching pay's ceil(32*0.85)) and
            // the cooldown removed. The mob is removed only after the rabbit is in.
            case "rabbit" -> { if (!ZatannaContent.hat(player)) { tell(player, "The rabbit needs somewhere to come from. Wear your top hat."); return 0; } LivingEntity target = ShowtimePower.aim(player, range, 0.2D); RABBITS.removeIf(Entity::m_213877_); if (!(target instanceof Mob mob) || !canControl(player, target) || mob.m_21523_() || RABBITS.size() >= 32 || RABBITS.stream().filter(rabbit -> player.m_20148_().equals(rabbit.magician)).count() >= 3) return 0; if (!pay(player, action, 32, 220, encore)) return 0; ZatannaRabbit rabbit = ZatannaContent.RABBIT.get().m_20615_(player.m_9236_()); rabbit.bind(player, mob); if (!player.m_284548_().m_7967_(rabbit)) { bar(player).add(ZatannaContent.wand(player) ? 28 : 32); saved.m_128473_("cd_rabbit"); return 0; } mob.m_146870_(); RABBITS.add(rabbit); fx(player, "rabbit", rabbit, mob.m_20182_(), rabbit.m_20182_(), 32); }
            // Takes up to 10 entities within 5 blocks of the point, nearest first. Each damaged
            // one gets 55 damage and is thrown 0.8 away from the point plus 0.5 up.
            case "finale" -> { Vec3 point = aim(player, reach(player, 22)); if (!pay(player, action, 65, 500, encore)) return 0; for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, new AABB(point, point).m_82400_(5), entity -> ShowtimePower.target(player, entity) && entity.m_20191_().m_82399_().m_82557_(point) < 25).stream().sorted(Comparator.comparingDouble(target -> target.m_20238_(point))).limit(10).toList()) if (hit(player, target, 55F, encore) > 0F) { target.m_20256_(target.m_20182_().m_82546_(point).m_82541_().m_82490_(0.8D).m_82520_(0, 0.5D, 0)); target.f_19864_ = true; } fx(player, "finale", null, from, point, 45); sound(player, SoundEvents.f_11736_, 1.25F); }
            default -> { return 0; }
        }
        performed(player, action, encore); return 1;
    }
    /**
     * No-op when the player holds nothing. The 100-tick resist stamp is what canControl() checks.
     */
    static void release(ServerPlayer player) {
        Hold hold = HOLDS.remove(player.m_20148_()); if (hold == null) return; hold.target.getPersistentData().m_128356_("sbs_zatanna_resist", now(player) + 100); fx(player, "release", hold.target, hold.target.m_20182_(), hold.target.m_20182_(), 16);
    }

    /**
     * Iterates a copy because release() removes from HOLDS during the loop. A bound player's sneak
     * counter is only incremented while sneaking, because && short-circuits first. Releases also
     * happen on expiry, distance over 44 blocks (squared 1936), lost sight, level change or an
     * invalid target. Drift over 3 blocks from the anchor (squared 9) also releases. Otherwise the
     * target is slowed, pulled 30% of the way toward the anchor each tick, kept from building fall
     * damage, and mobs lose their attack target.
     */
    static void holds() {
        for (Hold hold : List.copyOf(HOLDS.values())) { ServerPlayer player = hold.owner; LivingEntity target = hold.target; if (!ready(player) || !target.m_6084_() || target.m_9236_() != player.m_9236_() || now(player) >= hold.until || player.m_20280_(target) > 1936 || !ShowtimePower.clear(player, player.m_146892_(), target.m_20191_().m_82399_()) || !ShowtimePower.target(player, target) || target instanceof Player other && other.m_6144_() && ++hold.resistance >= 10) { release(player); continue; } Vec3 pull = hold.anchor.m_82546_(target.m_20182_()); if (pull.m_82556_() > 9) { release(player); continue; } target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 4, false, false, false)); target.m_20256_(pull.m_82490_(0.30D)); target.f_19789_ = 0; target.f_19864_ = true; if (target instanceof Mob mob) mob.m_6710_(null); }
    }

    /**
     * Reapplied on every call so a mastery change takes effect: max 200 trained, 160 otherwise.
     * The one-time fill is guarded by "initialized", which cleanup() and clone keep, so focus is
     * not refilled by relogging or respawning. RoguePowerHolder holders skip the fill.
     */
    static void setup(ServerPlayer player) {
        EnergyBar bar = bar(player); if (bar == null) return; int max = trained(player, "mastery") ? 200 : 160; bar.setMax(max); bar.setOverriddenMaxValue(max);
        if (!data(player).m_128471_("initialized")) { if (!(holder(player) instanceof RoguePowerHolder)) bar.set(max); data(player).m_128379_("initialized", true); }
    }

    /**
     * Remaining ward and cast ticks are sent as counts clamped at 0. The routine count is capped
     * at 3 for display and is 0 without the hat or once the window lapses.
     */
    static CompoundTag snapshot(ServerPlayer player) {
        CompoundTag tag = new CompoundTag(); boolean active = ready(player); CompoundTag saved = data(player);
        tag.m_128379_("active", active); tag.m_128379_("flight", active && trained(player, "flight")); tag.m_128405_("ward", active ? (int) Math.max(0, saved.m_128454_("ward_until") - now(player)) : 0);
        tag.m_128405_("routine", active && ZatannaContent.hat(player) && now(player) < saved.m_128454_("routine_until") ? Math.min(3, Integer.bitCount(saved.m_128451_("routine"))) : 0);
        tag.m_128359_("cast", saved.m_128461_("cast")); tag.m_128405_("casting", active ? (int) Math.max(0, saved.m_128454_("cast_until") - now(player)) : 0); return tag;
    }

    static void sync(ServerPlayer player) { ZatannaNetwork.state(player, snapshot(player)); }

    /**
     * Clears only transient keys. Cooldowns, "selected", "initialized" and "reflections" remain.
     * This player's live rabbits are restored, and an empty tag tells the client to drop its
     * state.
     */
    public static void cleanup(ServerPlayer player) {
        release(player); CompoundTag saved = data(player); for (String key : List.of("ward_until", "cast_until", "routine", "routine_until", "last_spell", "breath_until")) saved.m_128473_(key);
        for (ZatannaRabbit rabbit : List.copyOf(RABBITS)) if (player.m_20148_().equals(rabbit.magician) && !rabbit.m_213877_()) rabbit.restore();
        ZatannaNetwork.state(player, new CompoundTag());
    }

    /**
     * Acts only on the server at phase END. A hat worn by someone not entitled to it goes to the
     * inventory, or is dropped if that fails.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (player.m_6844_(EquipmentSlot.HEAD).m_150930_(ZatannaContent.HAT.get()) && !ZatannaContent.entitled(player)) { ItemStack hat = player.m_6844_(EquipmentSlot.HEAD); player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_); if (!player.m_150109_().m_36054_(hat)) player.m_36176_(hat, false); }
        // While not ready, cleanup runs only if transient state or a hold remains, so it is not
        // repeated every tick.
        if (!ready(player)) { if (player.getPersistentData().m_128441_("sbs_zatanna") && (data(player).m_128441_("ward_until") || data(player).m_128441_("cast_until") || data(player).m_128441_("routine") || HOLDS.containsKey(player.m_20148_()))) cleanup(player); return; }
        // Every 20 ticks focus refills by 6, or 8 with mastery, plus 2 with the hat. With mastery
        // and hat that is 10 per second.
        setup(player); if (player.f_19797_ % 20 == 0) { bar(player).add((trained(player, "mastery") ? 8 : 6) + (ZatannaContent.hat(player) ? 2 : 0)); sync(player); }
    }
    /**
     * Steps every hold once per server tick and drops rabbits that report removal.
     */
    @SubscribeEvent public static void serverTick(TickEvent.ServerTickEvent event) { if (event.phase == TickEvent.Phase.END) { holds(); RABBITS.removeIf(Entity::m_213877_); } }
    @SubscribeEvent public static void hurt(LivingHurtEvent event) {
        // A hit of 2 or more on a held target frees it, whoever dealt it.
        if (event.getAmount() >= 2F) for (Hold hold : List.copyOf(HOLDS.values())) if (hold.target == event.getEntity()) release(hold.owner);
        // During a ward, damage outside the excluded tag is cut to 40%, so 10 becomes 4.
        if (event.getEntity() instanceof ServerPlayer player && ready(player) && data(player).m_128454_("ward_until") > now(player) && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) { event.setAmount(event.getAmount() * 0.4F); fx(player, "impact", player, player.m_20191_().m_82399_(), player.m_20191_().m_82399_(), 12); }
    }
    /**
     * Only entity hits on a ready, warded player with reflections left count. The shooter must be
     * a living, valid target, and the projectile must not have been reflected before.
     */
    @SubscribeEvent public static void projectile(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult result) || !(result.m_82443_() instanceof ServerPlayer player) || !ready(player)) return;
        CompoundTag saved = data(player); Projectile projectile = event.getProjectile();
        if (saved.m_128454_("ward_until") <= now(player) || saved.m_128451_("reflections") <= 0 || projectile.getPersistentData().m_128471_("sbs_zatanna_reflected") || !(projectile.m_19749_() instanceof LivingEntity shooter) || !ShowtimePower.target(player, shooter)) return;
        Vec3 direction = shooter.m_20191_().m_82399_().m_82546_(projectile.m_20182_());
        // Returns when the shooter's centre is almost at the projectile, where normalising would
        // be unstable. The new spot is 0.95 from the player's centre toward the shooter.
        if (direction.m_82556_() < 0.01D) return; Vec3 position = player.m_20191_().m_82399_().m_82549_(direction.m_82541_().m_82490_(0.95D));
        event.setCanceled(true);
        // If the path to the new spot is blocked, the projectile is removed instead, and a
        // reflection is still spent.
        if (!ShowtimePower.clear(player, projectile.m_20182_(), position)) { projectile.m_146870_(); saved.m_128405_("reflections", saved.m_128451_("reflections") - 1); return; }
        // The player becomes the owner, and speed is at least 0.8 toward the shooter's centre.
        projectile.m_146884_(position); projectile.m_5602_(player); projectile.m_20256_(direction.m_82541_().m_82490_(Math.max(0.8D, projectile.m_20184_().m_82553_()))); projectile.f_19812_ = true;
        // This flag stops the same projectile from being reflected again.
        projectile.getPersistentData().m_128379_("sbs_zatanna_reflected", true);
        if (projectile instanceof AbstractArrow arrow) { arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED; arrow.m_36767_((byte) 0); }
        saved.m_128405_("reflections", saved.m_128451_("reflections") - 1); fx(player, "reflect", shooter, projectile.m_20182_(), shooter.m_20191_().m_82399_(), 16); sync(player);
    }
    /**
     * Rabbits loaded with chunks are tracked too, so the caps and cleanup see them.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent event) { if (!event.getLevel().f_46443_ && event.getEntity() instanceof ZatannaRabbit rabbit) RABBITS.add(rabbit); }
    /**
     * Copies the data to the new player without the transient keys, so cooldowns and
     * initialization survive a respawn.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { CompoundTag saved = event.getOriginal().getPersistentData().m_128469_("sbs_zatanna").m_6426_(); for (String key : List.of("ward_until", "cast_until", "routine", "routine_until", "last_spell", "breath_until")) saved.m_128473_(key); event.getEntity().getPersistentData().m_128365_("sbs_zatanna", saved); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) cleanup(player); }
    /**
     * Stale data from a previous session is cleared before the bar is set up and state is sent.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) { if (player.getPersistentData().m_128441_("sbs_zatanna")) cleanup(player); setup(player); sync(player); } }
    @SubscribeEvent public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) cleanup(player); }
    /**
     * Gives a player who starts watching another the current Zatanna state of the watched player.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking event) { if (event.getEntity() instanceof ServerPlayer tracker && event.getTarget() instanceof ServerPlayer tracked && tracked.getPersistentData().m_128441_("sbs_zatanna")) ZatannaNetwork.to(tracker, tracked, snapshot(tracked)); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { HOLDS.clear(); RABBITS.clear(); }
    @SubscribeEvent public static void died(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player && player.getPersistentData().m_128441_("sbs_zatanna")) cleanup(player); }
    /**
     * Bare /zatanna prints usage. Each action, reset included, is a subcommand whose result is
     * cast()'s 1 or 0.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        var root = Commands.m_82127_("zatanna").executes(context -> { tell(context.getSource().m_81375_(), "Train/bind spells in Palladium. Wand: use to cast, sneak-use to cycle. Crouch with the Elements key for ice. Wear the hat for Rabbit and Encore; three different spells load Encore."); return 1; });
        for (String action : ACTIONS) root.then(Commands.m_82127_(action).executes(context -> cast(context.getSource().m_81375_(), action)));
        event.getDispatcher().register(root);
    }
}
