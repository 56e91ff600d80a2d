/*
 * Server-side helpers for a player's T-Sphere drones: spawning one from a held item, finding the
 * player's living drones nearby, and turning one command into a recover, focus, guard or escort
 * order. deploy and command both check the player first. They then use fleet to gather drones, and
 * the ray tests clear, fits and aimed to pick spawn points, targets and guard points. Feedback
 * goes through tell, and the per-player deploy serial lives in the player's persistent data.
 */
package net.milator;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TSphereService {
    /**
     * True only when a block-collider ray from from to to, ignoring fluids and built with the
     * player as context, hits nothing.
     */
    static boolean clear(ServerPlayer player, Vec3 from, Vec3 to) {
        return player.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    static boolean eligible(ServerPlayer owner, LivingEntity candidate) {
        return OmegaService.eligible(owner, candidate) && !StarroService.controlled(candidate);
    }

    static void tell(ServerPlayer player, String message) {
        player.m_5661_(Component.m_237113_(message), true);
    }

    /**
     * Searches the player's bounding box grown by radius on every side, so corners reach farther
     * than radius. Keeps only drones whose m_21805_ equals the player's m_20148_ and that pass
     * m_6084_.
     */
    static List<TSphereEntity> fleet(ServerPlayer player, double radius) {
        return player.m_284548_().m_6443_(TSphereEntity.class,
                player.m_20191_().m_82400_(radius),
                drone -> player.m_20148_().equals(drone.m_21805_()) && drone.m_6084_());
    }

    /**
     * The test box is about 0.18 blocks wide and centred on position. The point must also lie more
     * than one block inside both level height values and pass the level, border and collision
     * checks on the box.
     */
    static boolean fits(ServerPlayer player, Vec3 position) {
        double half = 0.09F;
        var box = new AABB(
                position.f_82479_ - half, position.f_82480_ - half, position.f_82481_ - half,
                position.f_82479_ + half, position.f_82480_ + half, position.f_82481_ + half);
        return position.f_82480_ > player.m_9236_().m_141937_() + 1
        && position.f_82480_ < player.m_9236_().m_151558_() - 1
        && player.m_9236_().m_46749_(BlockPos.m_274446_(position))
        && player.m_9236_().m_6857_().m_61935_(box)
        && player.m_9236_().m_45772_(box) && !player.m_9236_().m_46855_(box);
    }

    /**
     * Returns 1 when a drone was spawned and 0 on any refusal, so callers can count successes.
     */
    static int deploy(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_() || !stack.m_150930_(TSphereContent.SPHERE.get()) || !player.m_6084_()
        || player.m_5833_()
        || player.m_36335_().m_41519_(TSphereContent.SPHERE.get())) {
            return 0;
        }
        int cap = ServerConfig.i(ServerConfig.TSPHERE_CAP);
        // A cap of zero or below turns the limit off; otherwise it counts living owned drones
        // within 128 blocks.
        if (cap > 0 && fleet(player, 128.0D).size() >= cap) {
            tell(player, "Nearby T-Sphere limit reached (" + cap + ")."); return 0;
        }
        Vec3 eye = player.m_146892_(); Vec3 spawn = null;
        // Tries the farthest spawn point first and falls back closer. With the eye at y=64 looking
        // straight down, the candidates are y=62.8, 63.15 and 63.4.
        for (double distance : new double[] {1.2D, 0.85D, 0.6D}) {
            Vec3 candidate = eye.m_82549_(player.m_20154_().m_82490_(distance));
            if (clear(player, eye, candidate) && fits(player, candidate)) {
                spawn = candidate; break;
            }
        }
        if (spawn == null) {
            tell(player, "Make room in front of you to deploy the T-Sphere.");
            return 0;
        }
        var drone = TSphereContent.DRONE.get().m_20615_(player.m_9236_()); if (drone == null) return 0;
        // The serial is read here but only incremented after the world accepts the drone, so a
        // failed add does not skip a number.
        int serial = player.getPersistentData().m_128451_("sbs_tsphere_serial");
        drone.configure(player, stack, serial);
        // The drone is placed 0.08 below the point that passed the checks.
        drone.m_6034_(spawn.f_82479_, spawn.f_82480_ - 0.08F, spawn.f_82481_);
        drone.m_146922_(player.m_146908_());
        if (!player.m_284548_().m_7967_(drone)) return 0;
        player.getPersistentData().m_128405_("sbs_tsphere_serial", serial + 1);
        // The item is consumed and the 5-tick cooldown set only after a successful add.
        if (!player.m_7500_()) stack.m_41774_(1);
        player.m_36335_().m_41524_(TSphereContent.SPHERE.get(), 5);
        drone.cue(true);
        return 1;
    }

    /**
     * Returns the nearest living entity the look ray touches before terrain within range, or null.
     * Distances are squared: if terrain is hit 10 blocks away, best starts at 100. A target 6
     * blocks away (36) then wins, and a later one at 8 blocks (64) is rejected.
     */
    static LivingEntity aimed(ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_(); Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(range));
        var terrain = player.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)); double best = eye.m_82557_(terrain.m_82450_());
        LivingEntity selected = null;
        for (LivingEntity candidate : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(1.0D), other ->
                other != player && !(other instanceof TSphereEntity drone
                && player.m_20148_().equals(drone.m_21805_())))) {
            // Candidate boxes are grown by 0.18 so small targets are easier to hit, and the box
            // centre must also pass the clear line test.
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(0.18D).m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < best
            && clear(player, eye, candidate.m_20191_().m_82399_())) {
                selected = candidate; best = eye.m_82557_(hit.get());
            }
        }
        return selected;
    }

    static void command(ServerPlayer player) {
        if (!player.m_6084_() || player.m_5833_()) return;
        // An EMP dampen effect blocks every order, including recovery.
        if (DoomService.effect(player, "dampen", "emp")) {
            tell(player, "The T-Link is disrupted by EMP."); return;
        }
        var fleet = fleet(player, 64.0D);
        if (fleet.isEmpty()) {
            tell(player, "No deployed T-Spheres nearby. Craft and deploy each unit first."); return;
        }
        // When m_6144_ is true, every nearby drone is asked to recover. For example, 2 of 3
        // recovered gives "Recovered 2 T-Spheres. Make room for the remaining units."
        if (player.m_6144_()) {
            int recovered = 0;
            for (TSphereEntity drone : fleet) if (drone.recover(player)) recovered++;
            tell(player, "Recovered " + recovered + " T-Sphere" + (recovered == 1 ? "." : "s.")
            + (recovered < fleet.size() ? " Make room for the remaining units." : "")); return;
        }
        LivingEntity target = aimed(player, 32.0D);
        if (target != null) {
            if (!eligible(player, target)) {
                tell(player, "That target is protected from your T-Spheres."); return;
            }
            int ordered = 0;
            // Drones in mode 2 skip focus orders and are left out of the count.
            for (TSphereEntity drone : fleet) if (drone.mode() != 2) { drone.focus(target); ordered++; }
            tell(player, ordered + " T-Spheres: focus " + target.m_7755_().getString() + ".");
            return;
        }
        Vec3 eye = player.m_146892_();
        BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(32.0D)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            // The guard point sits 0.75 blocks out from the hit face along its normal, so it lies
            // in the open space beside the block.
            Vec3 point = hit.m_82450_().m_82549_(Vec3.m_82528_(hit.m_82434_().m_122436_()).m_82490_(0.75D));
            if (!fits(player, point)) {
                tell(player, "Choose open space beside a block for the guard point."); return;
            }
            for (TSphereEntity drone : fleet) drone.station(point);
            tell(player, fleet.size() + " T-Spheres: guard this position.");
        } else {
            // A 32-block look ray that hits no block switches the whole fleet to escort.
            for (TSphereEntity drone : fleet) drone.escort();
            tell(player, fleet.size() + " T-Spheres: escort and defend.");
        }
    }
}
