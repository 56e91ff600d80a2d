/*
 * Runs an ice power on a Forge server: players spend a "cold" energy bar on named casts, chill and
 * freeze other living entities, and toggle an ice form that adds attribute bonuses. Frost state
 * for each affected entity lives in its persistent data under the FROST compound, while VICTIMS
 * and STORMS are in-memory maps keyed by UUID that the tick handlers walk. Each player tick,
 * update refills the bar and advances form and reform; each living tick, victim decays chill and
 * ends freezes; each server tick runs terrain upkeep and storm damage. Commands route to cast, and
 * cleanup on logout, dimension change, death and server stop undoes form, storms, owned victims
 * and owned terrain.
 */
package net.milator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.threetag.palladium.power.energybar.EnergyBar;

/** Organic ice authority plus the compatible Glide rail alias. */
@Mod.EventBusSubscriber(modid = "sbs")
public final class IcemanService {
    /**
     * Shares GlideService's power id, so both services gate on the same power.
     */
    public static final ResourceLocation POWER = GlideService.POWER;
    /**
     * Key of the compound in an entity's persistent data holding owner, last, chill, frozen,
     * immune and struggle; its presence is what marks an entity as affected.
     */
    static final String FROST = "sbs_iceman_frost";
    /**
     * Fixed modifier UUIDs let stat and slow find and replace their own modifier instead of
     * stacking a new one on every tick.
     */
    static final UUID HEALTH = UUID.fromString("90d1ce00-1221-4ab7-8f45-122000000001");
    static final UUID ARMOUR = UUID.fromString("90d1ce00-1221-4ab7-8f45-122000000002");
    static final UUID TOUGH = UUID.fromString("90d1ce00-1221-4ab7-8f45-122000000003");
    static final UUID DAMAGE = UUID.fromString("90d1ce00-1221-4ab7-8f45-122000000004");
    static final UUID SLOW = UUID.fromString("90d1ce00-1221-4ab7-8f45-122000000005");
    /**
     * Entities currently carrying frost, keyed by entity UUID; filled by chill and victim, emptied
     * when chill fades without immunity, on death, in cleanup or at server stop.
     */
    static final Map<UUID, LivingEntity> VICTIMS = new HashMap<>();
    /**
     * At most one storm per owner UUID, so a new whiteout replaces the previous one.
     */
    static final Map<UUID, Storm> STORMS = new HashMap<>();

    /**
     * Player data, readiness and training all come from GlideService, so ice keys live in the same
     * compound as glide state.
     */
    static CompoundTag data(ServerPlayer player) { return GlideService.data(player); }
    static boolean ready(ServerPlayer player) { return GlideService.ready(player); }
    static boolean trained(ServerPlayer player, String id) { return GlideService.trained(player, id); }
    /**
     * now and worldTime read the same server clock, so stamps written through one can be compared
     * through the other.
     */
    static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }

    /**
     * Null when the player has no holder or the holder has no "cold" bar; callers must check.
     */
    static EnergyBar bar(ServerPlayer player) {
        var holder = GlideService.holder(player);
        return holder == null ? null : holder.getEnergyBars().get("cold");
    }

    /**
     * The cap is reset on every call (420 with omega training, 300 otherwise), so gaining omega
     * takes effect at the next spend or tick. The ice_initialized flag makes the one-time fill
     * happen only once, and holders that are RoguePowerHolder never get it.
     */
    static void setup(ServerPlayer player) {
        var holder = GlideService.holder(player);
        if (holder == null) return;
        var bar = bar(player);
        if (bar == null) return;
        int maximum = trained(player, "omega") ? 420 : 300;
        bar.setMax(maximum);
        bar.setOverriddenMaxValue(maximum);
        if (!data(player).m_128471_("ice_initialized")) {
            if (!(holder instanceof RoguePowerHolder)) bar.set(maximum);
            data(player).m_128379_("ice_initialized", true);
            data(player).m_128379_("initialized", true);
        }
    }

    /**
     * Fails with no change when the bar is missing or too low, e.g. 20 cold against a cost of 24.
     * On success it stamps ice_quiet 30 ticks ahead, which pauses regeneration in update.
     */
    static boolean spend(ServerPlayer player, int amount) {
        setup(player);
        var bar = bar(player);
        if (bar == null || bar.get() < amount) return false;
        bar.add(-amount);
        data(player).m_128356_("ice_quiet", now(player) + 30L);
        return true;
    }

    public static boolean form(ServerPlayer player) { return ready(player) && data(player).m_128471_("ice_form"); }

    /**
     * Every chill and damage path runs through this: the target must pass ShowtimePower.target,
     * not be controlled through StarroService, and not be a GlideTrackEntity.
     */
    static boolean eligible(ServerPlayer player, LivingEntity entity) {
        return ShowtimePower.target(player, entity) && !StarroService.controlled(entity)
                && !(entity instanceof GlideTrackEntity);
    }

    /**
     * Large entities have chill capped at 65 in chill and can never be frozen.
     */
    static boolean large(LivingEntity entity) { return entity instanceof WitherBoss || entity instanceof EnderDragon || entity.m_21233_() > 200.0f; }
    static void sound(ServerPlayer player, SoundEvent event, float pitch) { player.m_9236_().m_5594_(null, player.m_20183_(), event, SoundSource.PLAYERS, 0.55f, pitch); }
    static void effect(ServerPlayer player, int type, Vec3 from, Vec3 to, int life) { IcemanNetwork.effect(player, type, from, to, life); }

    static CompoundTag frost(LivingEntity entity) { return entity.getPersistentData().m_128469_(FROST); }
    static long worldTime(LivingEntity entity) { return entity.m_9236_().m_7654_().m_129783_().m_46467_(); }
    /**
     * A freeze is active only while the frozen stamp lies ahead of the clock, so an expired stamp
     * reads as thawed without being cleared; on a level whose f_46443_ flag is set this is always
     * false.
     */
    public static boolean frozen(LivingEntity entity) {
        return !entity.m_9236_().f_46443_ && entity.getPersistentData().m_128441_(FROST)
                && frost(entity).m_128454_("frozen") > worldTime(entity);
    }

    /**
     * Keeps the compound but zeroes frozen, chill and struggle, removes the slow modifier and
     * sends a zeroed status. With immunity it stamps 100 ticks during which chill caps at 65 and
     * no freeze can start.
     */
    static void thaw(LivingEntity entity, boolean immunity) {
        if (!entity.getPersistentData().m_128441_(FROST)) return;
        var data = frost(entity);
        data.m_128356_("frozen", 0);
        data.m_128405_("chill", 0);
        data.m_128405_("struggle", 0);
        if (immunity) data.m_128356_("immune", worldTime(entity) + 100L);
        slow(entity, 0.0);
        IcemanNetwork.status(entity, 0, 0, false, 0);
    }

    static void chill(ServerPlayer source, LivingEntity target, int amount, boolean freeze) {
        // Players in ice form cannot be chilled at all.
        if (!eligible(source, target) || target instanceof ServerPlayer other && form(other)) return;
        long now = now(source);
        CompoundTag data = target.getPersistentData().m_128469_(FROST);
        if (!data.m_128403_("owner")) data.m_128362_("owner", source.m_20148_());
        // The latest chiller always becomes owner, so victim checks readiness and eligibility
        // against that player.
        data.m_128362_("owner", source.m_20148_());
        data.m_128356_("last", now);
        // Chill accumulates and clamps at 100; for example 90 plus the stream's 22 becomes 100.
        int chill = Math.min(100, data.m_128451_("chill") + amount);
        boolean immune = data.m_128454_("immune") > now;
        if (immune || large(target)) chill = Math.min(65, chill);
        // A freeze starts on a forced freeze or at 100 chill, unless the target is immune, large
        // or still frozen, so an ongoing freeze is never extended. Players are held 80 ticks and
        // others 160.
        if (!immune && !large(target) && (freeze || chill >= 100) && data.m_128454_("frozen") <= now) {
            data.m_128356_("frozen", now + (target instanceof Player ? 80L : 160L));
            data.m_128405_("struggle", 0);
            chill = 100;
            effect(source, 7, ShowtimePower.center(target), ShowtimePower.center(target), 24);
            sound(source, SoundEvents.f_11986_, 0.65f);
        }
        data.m_128405_("chill", chill);
        // Stores the compound back under FROST so the entry exists even when the lookup above had
        // none yet.
        target.getPersistentData().m_128365_(FROST, data);
        VICTIMS.put(target.m_20148_(), target);
        // Frozen targets get -0.95; otherwise -0.006 per chill point, so 50 chill gives -0.3, a
        // 30% cut under MULTIPLY_TOTAL.
        slow(target, frozen(target) ? -0.95 : -chill * 0.006);
        sync(target);
    }

    /**
     * Returns early when the existing modifier already holds this value within 0.00001; otherwise
     * the old one is removed. A value of zero only removes, which is how callers clear the slow.
     */
    static void slow(LivingEntity entity, double value) {
        var attribute = entity.m_21051_(Attributes.f_22279_);
        if (attribute == null) return;
        var old = attribute.m_22111_(SLOW);
        if (old != null && Math.abs(old.m_22218_() - value) < 0.00001) return;
        if (old != null) attribute.m_22120_(SLOW);
        if (value != 0.0) attribute.m_22118_(new AttributeModifier(SLOW, "Deep chill", value, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Sends chill, remaining freeze ticks, whether the entity is a player in ice form, and for
     * players the remaining ice_cast ticks. Entities without frost report zeros.
     */
    static void sync(LivingEntity entity) {
        int freeze = entity.getPersistentData().m_128441_(FROST)
                ? (int) Math.max(0, frost(entity).m_128454_("frozen") - worldTime(entity)) : 0;
        IcemanNetwork.status(entity, entity.getPersistentData().m_128441_(FROST)
                ? frost(entity).m_128451_("chill") : 0, freeze,
                entity instanceof ServerPlayer player && form(player),
                entity instanceof ServerPlayer player ? (int) Math.max(0, data(player).m_128454_("ice_cast") - now(player)) : 0);
    }

    /**
     * Runs each living tick, only on entities that carry frost. The owner is looked up through the
     * server player list first and then the entity's own level. Losing the owner, the owner
     * becoming unready or ineligible, or the entity failing the m_6084_ check removes the frost
     * entirely.
     */
    static void victim(LivingEntity entity) {
        if (entity.m_9236_().f_46443_ || !entity.getPersistentData().m_128441_(FROST)) return;
        var data = frost(entity);
        long now = worldTime(entity);
        VICTIMS.put(entity.m_20148_(), entity);
        var owner = data.m_128403_("owner")
                ? entity.m_9236_().m_7654_().m_6846_().m_11259_(data.m_128342_("owner")) : null;
        if (owner == null && data.m_128403_("owner") && entity.m_9236_().m_46003_(data.m_128342_("owner")) instanceof ServerPlayer found) owner = found;
        if (!entity.m_6084_() || owner == null || !ready(owner) || !eligible(owner, entity)) {
            thaw(entity, false); entity.getPersistentData().m_128473_(FROST); VICTIMS.remove(entity.m_20148_()); return;
        }
        // Any nonzero stamp means a freeze has not yet been cleared by thaw, so a freeze that just
        // expired is thawed with immunity further down.
        boolean wasFrozen = data.m_128454_("frozen") > 0L;
        if (frozen(entity)) {
            // Sneaking players build up struggle and break free after 30 ticks
            if (entity instanceof Player player && player.m_6144_()) data.m_128405_("struggle", data.m_128451_("struggle") + 1);
            else data.m_128405_("struggle", 0);
            // The freeze also breaks at once when m_6060_ is true, and either way the entity gains
            // 100 ticks of immunity.
            if (entity.m_6060_() || data.m_128451_("struggle") >= 30) {
                thaw(entity, true); sound(owner, SoundEvents.f_11983_, 1.2f);
            } else {
                // While frozen, horizontal motion is scaled to 15% each tick, vertical motion is
                // kept, and mob navigation is halted.
                entity.m_20256_(entity.m_20184_().m_82542_(0.15, 1.0, 0.15));
                if (entity instanceof Mob mob) mob.m_21573_().m_26573_();
                entity.m_146917_(Math.min(100, entity.m_146891_() - 1));
            }
        } else if (wasFrozen) thaw(entity, true);
        // Decay starts 30 ticks after the last chill and runs every fifth tick of the entity: 5
        // points, or 16 when m_6060_ is true. A full 100 fades in 20 steps, about 100 ticks.
        if (!frozen(entity) && now - data.m_128454_("last") > 30L && entity.f_19797_ % 5 == 0)
            data.m_128405_("chill", Math.max(0, data.m_128451_("chill") - (entity.m_6060_() ? 16 : 5)));
        slow(entity, frozen(entity) ? -0.95 : -data.m_128451_("chill") * 0.006);
        if (entity.f_19797_ % 5 == 0) sync(entity);
        // Frost is dropped only once chill is zero and immunity has lapsed, so the compound
        // survives long enough for the immune stamp to keep working.
        if (data.m_128451_("chill") == 0 && data.m_128454_("immune") <= now) {
            slow(entity, 0.0);
            entity.m_146917_(0);
            entity.getPersistentData().m_128473_(FROST);
            VICTIMS.remove(entity.m_20148_());
        }
    }

    /**
     * Applies an ADDITION modifier under a fixed id. Zero removes it, and an unchanged nonzero
     * value is left in place.
     */
    static void stat(ServerPlayer player, Attribute attribute, UUID id, double value) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        var old = instance.m_22111_(id);
        if (old != null && old.m_22218_() == value && value != 0.0) return;
        if (old != null) instance.m_22120_(id);
        if (value != 0.0) instance.m_22118_(new AttributeModifier(id, "Organic ice", value, AttributeModifier.Operation.ADDITION));
    }

    /**
     * Bonuses while active are 20 (28 with omega), 16, 6 and 4. The current-to-maximum fraction is
     * captured before the change and reapplied, so 10 of 20 becomes 20 of 40 when the +20 bonus
     * lands.
     */
    static void stats(ServerPlayer player, boolean active) {
        float old = player.m_21233_();
        float ratio = player.m_21223_() / Math.max(1f, old);
        stat(player, Attributes.f_22276_, HEALTH, active ? (trained(player, "omega") ? 28.0 : 20.0) : 0.0);
        stat(player, Attributes.f_22284_, ARMOUR, active ? 16.0 : 0.0);
        stat(player, Attributes.f_22285_, TOUGH, active ? 6.0 : 0.0);
        stat(player, Attributes.f_22281_, DAMAGE, active ? 4.0 : 0.0);
        if (old != player.m_21233_()) player.m_21153_(Math.min(player.m_21233_(), ratio * player.m_21233_()));
    }

    /**
     * Player targets take the player amount and others take amount. Chill and the follow-up call
     * on the source apply only when the damage call returns true.
     */
    static boolean hit(ServerPlayer source, LivingEntity target, float amount, float player, int chill) {
        if (!eligible(source, target)) return false;
        boolean hurt = target.m_6469_(source.m_269291_().m_269390_(source, source), target instanceof Player ? player : amount);
        if (hurt) { chill(source, target, chill, false); source.m_21335_(target); }
        return hurt;
    }

    /**
     * Casts a block-collision ray of the given length along the view and returns the hit point, or
     * the ray's end when nothing is hit.
     */
    static Vec3 ray(ServerPlayer player, double length) {
        Vec3 begin = player.m_146892_();
        HitResult result = player.m_9236_().m_45547_(new ClipContext(begin, begin.m_82549_(player.m_20154_().m_82490_(length)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return result.m_82450_();
    }

    /**
     * Returns 1 on success and 0 on refusal, which becomes the command result. The order of steps
     * is: gate, iceform toggle, dismiss, cooldown, aiming, reform, cost check, effect, spend,
     * cooldown stamp. dismiss bypasses the training check.
     */
    public static int cast(ServerPlayer player, String id) {
        if (!ready(player) || !(id.equals("dismiss") || trained(player, id))) return 0;
        setup(player); CompoundTag data = data(player); long now = now(player);
        if (id.equals("iceform")) {
            // Turning form off is free; turning it on costs 15.
            if (data.m_128471_("ice_form")) { data.m_128379_("ice_form", false); stats(player, false); sync(player); return 1; }
            if (!spend(player, 15)) return 0;
            data.m_128379_("ice_form", true); stats(player, true); sync(player);
            effect(player, 5, player.m_20182_(), player.m_20182_().m_82520_(0, 1.5, 0), 28); sound(player, SoundEvents.f_11986_, 0.7f); return 1;
        }
        // dismiss ends the storm, cancels a pending reform and thaws terrain owned by the player.
        if (id.equals("dismiss")) { STORMS.remove(player.m_20148_()); data.m_128473_("reform_until"); IcemanTerrain.get(player.f_8924_).thawOwner(player.m_20148_(), now); return 1; }
        // iceform and dismiss return before this check, so they never have a cooldown.
        if (data.m_128454_("cd_ice_" + id) > now) return 0;
        // The stream aims 28 blocks and may continue with no target; spear (40) and freeze (28)
        // refuse without an eligible one.
        LivingEntity target = Set.of("stream", "spear", "freeze").contains(id) ? ShowtimePower.aim(player, id.equals("spear") ? 40 : 28, 0.45) : null;
        if ((id.equals("spear") || id.equals("freeze")) && (target == null || !eligible(player, target))) return 0;
        if (id.equals("reform")) {
            // A second reform while one is pending cancels it.
            if (data.m_128454_("reform_until") > now) { data.m_128473_("reform_until"); return 1; }
            // A reform needs ice form, the m_20096_ check, room to heal and 80 cold. It only
            // records the start point here; update completes it 60 ticks later and spends the 80
            // then.
            if (!form(player) || !player.m_20096_() || player.m_21223_() >= player.m_21233_() || bar(player) == null || bar(player).get() < 80) return 0;
            data.m_128356_("reform_until", now + 60L); data.m_128347_("reform_x", player.m_20185_()); data.m_128347_("reform_y", player.m_20186_()); data.m_128347_("reform_z", player.m_20189_());
            effect(player, 5, player.m_20182_(), player.m_20182_().m_82520_(0, 1, 0), 60); return 1;
        }
        // Unknown ids map to -1 and are refused. The bar is only checked here and is charged at
        // the end, after the effect.
        int cost = switch (id) { case "stream" -> 4; case "spear" -> 24; case "freeze" -> 45; case "wall" -> 35; case "shatter" -> 65; case "whiteout" -> 90; case "surface" -> 20; default -> -1; };
        if (cost < 0 || bar(player) == null || bar(player).get() < cost) return 0;
        if (id.equals("wall")) {
            // The centre sits 0.6 blocks back from the ray hit toward the player. The wall runs 5
            // blocks along the m_122427_ side and 3 high, so up to 15 placements. It fails only if
            // none succeed.
            BlockPos center = BlockPos.m_274446_(ray(player, 10).m_82546_(player.m_20154_().m_82490_(0.6)));
            Direction side = player.m_6350_().m_122427_(); int count = 0;
            for (int i = -2; i <= 2; i++) for (int h = 0; h < 3; h++) if (IcemanTerrain.place(player, center.m_5484_(side, i).m_6630_(h), 400)) count++;
            if (count == 0) return 0; effect(player, 2, Vec3.m_82512_(center), Vec3.m_82512_(center).m_82520_(0, 2, 0), 30);
        } else if (id.equals("surface")) {
            // This ray stops at source fluids, so water can be targeted. The radius is 6 with
            // omega and 4 otherwise.
            Vec3 begin = player.m_146892_(); BlockHitResult result = player.m_9236_().m_45547_(new ClipContext(begin, begin.m_82549_(player.m_20154_().m_82490_(18)), ClipContext.Block.COLLIDER, ClipContext.Fluid.SOURCE_ONLY, player));
            if (result.m_6662_() != HitResult.Type.BLOCK || IcemanTerrain.surface(player, result.m_82425_(), trained(player, "omega") ? 6 : 4) == 0) return 0;
            effect(player, 6, Vec3.m_82512_(result.m_82425_()), Vec3.m_82512_(result.m_82425_()), 35);
        } else if (id.equals("stream")) {
            Vec3 to = target == null ? ray(player, 28) : ShowtimePower.center(target);
            // With no target the visual runs to the ray end. A hit deals 7 (9 with omega), 3 to
            // players, plus 22 chill.
            effect(player, 0, player.m_146892_().m_82520_(0, -0.2, 0), to, 10); if (target != null) hit(player, target, trained(player, "omega") ? 9f : 7f, 3f, 22);
        } else if (id.equals("spear")) {
            // Deals 22 (28 with omega), 10 to players, plus 40 chill.
            effect(player, 4, player.m_146892_().m_82520_(0, -0.2, 0), ShowtimePower.center(target), 18); hit(player, target, trained(player, "omega") ? 28f : 22f, 10f, 40);
        } else if (id.equals("freeze")) { chill(player, target, 100, true); effect(player, 7, ShowtimePower.center(target), ShowtimePower.center(target), 28); }
        else if (id.equals("shatter")) {
            effect(player, 1, player.m_20182_().m_82520_(0, 1, 0), player.m_20182_().m_82520_(0, 1, 0), 28);
            // Hits victims within 8 blocks that have a clear line. A frozen victim is thawed with
            // immunity first, then takes 56 (16 to players) and no chill; others take 26 (9 to
            // players) and 30 chill.
            for (LivingEntity victim : ShowtimePower.nearby(player, 8)) if (eligible(player, victim) && ShowtimePower.clear(player, player.m_146892_(), ShowtimePower.center(victim))) {
                boolean wasFrozen = frozen(victim); if (wasFrozen) thaw(victim, true);
                hit(player, victim, wasFrozen ? 56 : 26, wasFrozen ? 16 : 9, wasFrozen ? 0 : 30);
            }
        } else if (id.equals("whiteout")) {
            // The storm centres on the ray point up to 16 blocks away and lasts 200 ticks; server
            // applies its damage.
            Vec3 to = ray(player, 16); STORMS.put(player.m_20148_(), new Storm(player, player.m_9236_().m_46472_(), to, now + 200L)); effect(player, 3, to, to.m_82520_(0, 3, 0), 200);
        }
        // A successful cast also cancels any pending reform.
        if (!spend(player, cost)) return 0; data.m_128473_("reform_until");
        int cooldown = switch (id) { case "stream" -> 7; case "spear" -> 50; case "freeze" -> 240; case "wall" -> 160; case "shatter" -> 240; case "whiteout" -> 600; default -> 100; };
        // Cooldowns pass through MutationService.cooldown. ice_cast marks 10 ticks that sync
        // reports to the client.
        data.m_128356_("cd_ice_" + id, now + MutationService.cooldown(player, cooldown)); data.m_128356_("ice_cast", now + 10L); sound(player, id.equals("shatter") ? SoundEvents.f_11983_ : SoundEvents.f_12479_, id.equals("stream") ? 1.4f : 0.8f); sync(player); return 1;
    }

    static void update(ServerPlayer player) {
        // Only players with a glide holder or sbs_glide data are handled. ice_active makes cleanup
        // run once when the player stops being ready.
        if (GlideService.holder(player) == null && !player.getPersistentData().m_128441_("sbs_glide")) return;
        if (!ready(player)) { if (data(player).m_128471_("ice_active")) cleanup(player); return; }
        data(player).m_128379_("ice_active", true); setup(player); CompoundTag data = data(player); long now = now(player); stats(player, form(player));
        // In form, every 20 ticks on a level whose f_63857_ flag is true, 4 cold is drained; if
        // that fails, the form drops.
        player.m_146917_(0); if (form(player)) { player.m_20301_(player.m_6062_()); if (player.f_19797_ % 20 == 0 && player.m_9236_().m_6042_().f_63857_() && !spend(player, 4)) { data.m_128379_("ice_form", false); stats(player, false); } }
        if (data.m_128454_("reform_until") > 0L) {
            Vec3 start = new Vec3(data.m_128459_("reform_x"), data.m_128459_("reform_y"), data.m_128459_("reform_z"));
            // The pending reform is cancelled on leaving form, failing the m_20096_ check, or
            // moving more than 0.3 blocks (0.09 squared).
            if (!form(player) || !player.m_20096_() || player.m_20182_().m_82557_(start) > 0.09) data.m_128473_("reform_until");
            else if (data.m_128454_("reform_until") <= now) { data.m_128473_("reform_until"); if (spend(player, 80)) { player.m_5634_(16); data.m_128356_("cd_ice_reform", now + MutationService.cooldown(player, 600)); effect(player, 5, player.m_20182_(), player.m_20182_().m_82520_(0, 1.5, 0), 30); } }
        }
        var state = GlideService.states.get(player.m_20148_());
        // Regeneration runs every 20 ticks, but only when no glide cast is running, the player has
        // no storm, and 30 ticks have passed since the last spend.
        if (player.f_19797_ % 20 == 0 && (state == null || state.cast == null) && !STORMS.containsKey(player.m_20148_()) && data.m_128454_("ice_quiet") <= now) {
            boolean cold = player.m_20072_() || player.m_9236_().m_204166_(player.m_20183_()).m_203334_().m_198904_(player.m_20183_()) || player.m_9236_().m_8055_(player.m_20183_().m_7495_()).m_204336_(BlockTags.f_13047_);
            // Refills 12 in cold spots, 3 when the level's f_63857_ flag is set, and 6 otherwise;
            // at 6 per second an empty 300 bar refills in 50 seconds.
            bar(player).add(cold ? 12 : player.m_9236_().m_6042_().f_63857_() ? 3 : 6);
        }
        if (player.f_19797_ % 5 == 0) sync(player);
    }

    /**
     * Also thaws, with immunity, every victim in the player's level that this player owns, and
     * thaws the player's terrain. The victim list is copied because entries are removed during the
     * loop.
     */
    public static void cleanup(ServerPlayer player) {
        data(player).m_128379_("ice_form", false); data(player).m_128473_("ice_active"); data(player).m_128473_("reform_until"); data(player).m_128473_("ice_cast"); STORMS.remove(player.m_20148_()); stats(player, false);
        for (LivingEntity entity : List.copyOf(VICTIMS.values())) if (entity.m_9236_() == player.m_9236_() && frost(entity).m_128403_("owner") && frost(entity).m_128342_("owner").equals(player.m_20148_())) { thaw(entity, true); entity.getPersistentData().m_128473_(FROST); VICTIMS.remove(entity.m_20148_()); }
        IcemanTerrain.get(player.f_8924_).thawOwner(player.m_20148_(), now(player)); sync(player);
    }

    /**
     * Runs only in the END phase and only for server players.
     */
    @SubscribeEvent public static void player(TickEvent.PlayerTickEvent event) { if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) update(player); }
    @SubscribeEvent public static void living(LivingEvent.LivingTickEvent event) { victim(event.getEntity()); }
    /**
     * Frozen entities cannot gain upward speed from a jump; horizontal speed is kept.
     */
    @SubscribeEvent public static void jump(LivingEvent.LivingJumpEvent event) { if (frozen(event.getEntity())) event.getEntity().m_20334_(event.getEntity().m_20184_().f_82479_, Math.min(0.0, event.getEntity().m_20184_().f_82480_), event.getEntity().m_20184_().f_82481_); }

    @SubscribeEvent
    public static void server(TickEvent.ServerTickEvent event) {
        // Terrain upkeep runs every 10 ticks of server time.
        if (event.phase != TickEvent.Phase.END) return; var server = ServerLifecycleHooks.getCurrentServer(); if (server == null) return; long now = server.m_129783_().m_46467_();
        if (now % 10L == 0L) IcemanTerrain.get(server).tick(server);
        for (Storm storm : List.copyOf(STORMS.values())) {
            ServerPlayer player = storm.owner;
            // A storm ends when its owner is not ready, changes dimension, runs out of time, or is
            // more than 48 blocks from it (2304 is 48 squared).
            if (!ready(player) || !player.m_9236_().m_46472_().equals(storm.dimension) || now >= storm.until || player.m_20182_().m_82557_(storm.at) > 2304) { STORMS.remove(player.m_20148_()); continue; }
            // Every 10 ticks the storm strikes eligible entities within 8 blocks (64 squared) that
            // have a clear line from one block above the centre: 4 damage, 2 to players, plus 18
            // chill.
            if (now % 10L == 0L) for (LivingEntity entity : player.m_284548_().m_6443_(LivingEntity.class, new AABB(storm.at.m_82520_(-8,-4,-8), storm.at.m_82520_(8,5,8)), value -> eligible(player, value) && value.m_20182_().m_82557_(storm.at) < 64)) if (ShowtimePower.clear(player, storm.at.m_82520_(0,1,0), ShowtimePower.center(entity))) hit(player, entity, 4, 2, 18);
        }
    }

    /**
     * Holds the owner's player object together with the dimension, centre and end time.
     */
    record Storm(ServerPlayer owner, ResourceKey<Level> dimension, Vec3 at, long until) {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0) return;
        if (event.getEntity() instanceof ServerPlayer player && ready(player)) {
            data(player).m_128473_("reform_until");
            if (form(player) && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
                if (event.getSource().m_269533_(DamageTypeTags.f_268745_)) {
                    event.setAmount(event.getAmount() * 1.25f); if (data(player).m_128454_("ice_heat") <= now(player)) { if (bar(player) != null) bar(player).add(-20); data(player).m_128356_("ice_heat", now(player) + 20L); }
                } else event.setAmount(event.getAmount() * (event.getSource().m_276093_(DamageTypes.f_268671_) ? 0.2f : 0.8f));
            }
        }
        if (frozen(event.getEntity()) && !event.getSource().m_269533_(DamageTypeTags.f_268745_) && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) event.setAmount(event.getAmount() * 1.35f);
        if (event.getSource().m_269533_(DamageTypeTags.f_268745_) && frozen(event.getEntity())) thaw(event.getEntity(), true);
    }

    /**
     * Runs early and cancels f_268444_ attacks for any ready player, and f_268722_ attacks only
     * while in form.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void immunity(LivingAttackEvent event) { if (event.getEntity() instanceof ServerPlayer player && ready(player) && (event.getSource().m_276093_(DamageTypes.f_268444_) || form(player) && event.getSource().m_276093_(DamageTypes.f_268722_))) event.setCanceled(true); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void survive(LivingDamageEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) || !form(player) || !trained(player, "shatterproof") || event.getAmount() < player.m_21223_() || event.getSource().m_269533_(DamageTypeTags.f_268738_) || data(player).m_128454_("ice_rebuild") > now(player) || !spend(player, 120)) return;
        event.setAmount(0f); player.m_21153_(Math.min(player.m_21233_(), 8f)); data(player).m_128356_("ice_rebuild", now(player) + 1800L); effect(player, 1, player.m_20182_(), player.m_20182_().m_82520_(0, 1, 0), 35);
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) cleanup(player); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) cleanup(player); }
    /**
     * On death, cleanup runs for players, and any frost on the entity is removed without immunity.
     */
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) cleanup(player); if (event.getEntity().getPersistentData().m_128441_(FROST)) { thaw(event.getEntity(), false); event.getEntity().getPersistentData().m_128473_(FROST); VICTIMS.remove(event.getEntity().m_20148_()); } }
    /**
     * Cleans up every online player, thaws the remaining victims without immunity, clears both
     * maps, and runs a final terrain tick.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) cleanup(player);
        for (LivingEntity entity : List.copyOf(VICTIMS.values())) thaw(entity, false);
        VICTIMS.clear(); STORMS.clear(); IcemanTerrain.get(event.getServer()).tick(event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void commands(RegisterCommandsEvent event) {
        // /iceman alone prints the help text, and each listed subcommand calls cast with its id.
        var builder = Commands.m_82127_("iceman").executes(context -> { context.getSource().m_288197_(() -> Component.m_237113_("Iceman: bind Ice Surf, Organic Ice, Freezing Stream and your trained skills in Palladium. Sneak for 1.5 seconds to break enemy ice. /iceman rail uses saved ice roads; /glide remains compatible."), false); return 1; });
        for (String id : List.of("iceform", "stream", "spear", "freeze", "wall", "shatter", "whiteout", "surface", "reform", "dismiss")) builder.then(Commands.m_82127_(id).executes(context -> cast(context.getSource().m_81375_(), id)));
        // Mirror the existing /glide subcommands under /iceman
        var base = event.getDispatcher().getRoot().getChild("glide");
        // Mirrors only the glide children that already exist, reusing their command and
        // redirecting to their node.
        if (base != null) for (String id : List.of("rail", "trust", "untrust", "clear")) if (base.getChild(id) != null) builder.then(Commands.m_82127_(id).executes(base.getChild(id).getCommand()).redirect(base.getChild(id)));
        event.getDispatcher().register(builder);
    }
}
