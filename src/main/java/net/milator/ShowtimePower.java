/*
 * Shared helpers for the Showtime powers. It looks up power holders while respecting dampening,
 * and ready gates actions on a long list of other services' control states. nearby gathers
 * eligible targets around the player, and aim ray-traces along the look direction against that
 * list. Cooldowns are stored as "cd_" plus a key with an expiry time in a compound obtained from
 * data, to be compared against now.
 */
package net.milator;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;

public final class ShowtimePower {
    static IPowerHolder holder(ServerPlayer player, ResourceLocation id) {
        if (Dampening.blocked(player, id)) return null;
        return PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().get(id)).orElse(null);
    }

    /**
     * False when the power is dampened or absent, or when the named ability is missing or locked.
     */
    static boolean trained(ServerPlayer player, ResourceLocation power, String name) {
        var holder = holder(player, power);
        return holder != null && holder.getAbilities().get(name) != null && holder.getAbilities().get(name).isUnlocked();
    }

    /**
     * Stricter than the shapeshifter gate: it also blocks while Starro control, Negative Man
     * projection, compression capture, Manchester lock, cyborg autopilot or statue form is active.
     */
    static boolean ready(ServerPlayer player, ResourceLocation power) {
        return player.m_6084_() && !player.m_5833_() && holder(player, power) != null
                && !DeadmanGhost.active(player) && !DeadmanService.possessing(player)
                && !DeadmanService.controlled(player) && !StarroService.controlled(player)
                && !NegativeManService.projecting(player) && !CompressService.captured(player)
                && !ManchesterService.locked(player) && !CyborgService.autopilot(player)
                && !StatueService.active(player);
    }

    static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }

    static CompoundTag data(ServerPlayer player, String key) {
        var root = player.getPersistentData();
        if (!root.m_128441_(key)) root.m_128365_(key, new CompoundTag());
        return root.m_128469_(key);
    }

    static boolean target(ServerPlayer player, LivingEntity entity) {
        return OmegaService.eligible(player, entity);
    }

    static Vec3 center(LivingEntity entity) { return entity.m_20191_().m_82399_(); }

    /**
     * True only when the block trace between the two points reaches the end without hitting a
     * collider.
     */
    static boolean clear(ServerPlayer player, Vec3 from, Vec3 to) {
        return player.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Combines a box query of living entities with a pass over the level's players. The
     * LinkedHashSet drops entities found by both passes. Both passes compare squared distance:
     * radius 10 allows up to 100. The result is nearest first and capped at 24.
     */
    static List<LivingEntity> nearby(ServerPlayer player, double radius) {
        var players = new LinkedHashSet<LivingEntity>(player.m_284548_().m_6443_(
                LivingEntity.class, player.m_20191_().m_82400_(radius),
                entity -> target(player, entity) && player.m_20280_(entity) <= radius * radius));
        for (var other : player.m_284548_().m_6907_()) {
            if (target(player, other) && player.m_20280_(other) <= radius * radius) {
                players.add(other);
            }
        }
        return players.stream().sorted(Comparator.comparingDouble(player::m_20280_)).limit(24).toList();
    }

    /**
     * Candidates come from range + 2 so that large boxes near the edge still count. Each is tested
     * against the full ray, but only hits closer than the first block count, and only with an
     * unblocked line from the eye to the entity's centre. The nearest such hit wins.
     */
    static LivingEntity aim(ServerPlayer player, double range, double inflate) {
        var eye = player.m_146892_();
        var end = eye.m_82549_(player.m_20154_().m_82490_(range));
        var block = player.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_82450_();
        LivingEntity best = null;
        double distance = eye.m_82557_(block);
        for (var entity : nearby(player, range + 2)) {
            var hit = entity.m_20191_().m_82400_(inflate).m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < distance && clear(player, eye, center(entity))) {
                best = entity;
                distance = eye.m_82557_(hit.get());
            }
        }
        return best;
    }

    static void tell(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message), true);
    }

    /**
     * The stored value is an absolute expiry time, with the tick count scaled by MutationService
     * first.
     */
    static void cooldown(ServerPlayer player, CompoundTag data, String key, int ticks) {
        data.m_128356_("cd_" + key, now(player) + MutationService.cooldown(player, ticks));
    }
}
