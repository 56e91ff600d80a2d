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
    static boolean clear(ServerPlayer player, Vec3 from, Vec3 to) {
        // Blocks with collision shapes stop the ray and fluids are ignored, so only a ray that
        // reaches the end point unobstructed counts as clear.
        return player.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    static boolean eligible(ServerPlayer owner, LivingEntity candidate) {
        return OmegaService.eligible(owner, candidate) && !StarroService.controlled(candidate);
    }

    static void tell(ServerPlayer player, String message) {
        player.displayClientMessage(Component.literal(message), true);
    }

    /**
     * Only living drones owned by this player within the inflated box around them; returns an
     * empty list when none match.
     */
    static List<TSphereEntity> fleet(ServerPlayer player, double radius) {
        return player.serverLevel().getEntitiesOfClass(TSphereEntity.class,
                player.getBoundingBox().inflate(radius),
                drone -> player.getUUID().equals(drone.getOwnerUUID()) && drone.isAlive());
    }

    static boolean fits(ServerPlayer player, Vec3 position) {
        // Half-extent of a 0.18-block cube used as the drone's probe volume at a spawn or guard
        // point.
        double half = 0.09F;
        var box = new AABB(
                position.x - half, position.y - half, position.z - half,
                position.x + half, position.y + half, position.z + half);
        // A point one block or less from either build limit, in an unloaded chunk, outside the
        // border, overlapping blocks or touching liquid is rejected.
        return position.y > player.level().getMinBuildHeight() + 1
        && position.y < player.level().getMaxBuildHeight() - 1
        && player.level().isLoaded(BlockPos.containing(position))
        && player.level().getWorldBorder().isWithinBounds(box)
        && player.level().noCollision(box) && !player.level().containsAnyLiquid(box);
    }

    static int deploy(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty() || !stack.is(TSphereContent.SPHERE.get()) || !player.isAlive()
        || player.isSpectator()
        || player.getCooldowns().isOnCooldown(TSphereContent.SPHERE.get())) {
            return 0;
        }
        int cap = ServerConfig.i(ServerConfig.TSPHERE_CAP);
        // A cap of zero or less disables the limit; only drones within 128 blocks count toward it.
        if (cap > 0 && fleet(player, 128.0D).size() >= cap) {
            tell(player, "Nearby T-Sphere limit reached (" + cap + ")."); return 0;
        }
        Vec3 eye = player.getEyePosition(); Vec3 spawn = null;
        // Tries the farthest offset first and falls back closer, so a nearby wall still allows a
        // deploy if 0.6 blocks in front of the eyes is open.
        for (double distance : new double[] {1.2D, 0.85D, 0.6D}) {
            Vec3 candidate = eye.add(player.getLookAngle().scale(distance));
            if (clear(player, eye, candidate) && fits(player, candidate)) {
                spawn = candidate; break;
            }
        }
        if (spawn == null) {
            tell(player, "Make room in front of you to deploy the T-Sphere.");
            return 0;
        }
        var drone = TSphereContent.DRONE.get().create(player.level()); if (drone == null) return 0;
        // The serial is read before spawning but only advanced after addFreshEntity succeeds, so a
        // failed spawn does not consume a number.
        int serial = player.getPersistentData().getInt("sbs_tsphere_serial");
        drone.configure(player, stack, serial);
        // Places the drone slightly below the probed point.
        drone.setPos(spawn.x, spawn.y - 0.08F, spawn.z);
        drone.setYRot(player.getYRot());
        if (!player.serverLevel().addFreshEntity(drone)) return 0;
        player.getPersistentData().putInt("sbs_tsphere_serial", serial + 1);
        // Creative players keep the item; the 5-tick cooldown applies either way.
        if (!player.isCreative()) stack.shrink(1);
        player.getCooldowns().addCooldown(TSphereContent.SPHERE.get(), 5);
        drone.cue(true);
        return 1;
    }

    static LivingEntity aimed(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition(); Vec3 end = eye.add(player.getLookAngle().scale(range));
        var terrain = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)); double best = eye.distanceToSqr(terrain.getLocation());
        LivingEntity selected = null;
        for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(1.0D), other ->
                other != player && !(other instanceof TSphereEntity drone
                && player.getUUID().equals(drone.getOwnerUUID())))) {
            // Boxes are grown by 0.18 so thin targets are easier to pick along the look ray.
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.18D).clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < best
            && clear(player, eye, candidate.getBoundingBox().getCenter())) {
                selected = candidate; best = eye.distanceToSqr(hit.get());
            }
        }
        return selected;
    }

    static void command(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return;
        // EMP dampening blocks every command, including recall.
        if (DoomService.effect(player, "dampen", "emp")) {
            tell(player, "The T-Link is disrupted by EMP."); return;
        }
        var fleet = fleet(player, 64.0D);
        if (fleet.isEmpty()) {
            tell(player, "No deployed T-Spheres nearby. Craft and deploy each unit first."); return;
        }
        // Sneaking recalls; a drone whose recover returns false is counted as remaining and the
        // player is told to make room.
        if (player.isShiftKeyDown()) {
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
            // Drones in mode 2 ignore focus orders and are left out of the count.
            for (TSphereEntity drone : fleet) if (drone.mode() != 2) { drone.focus(target); ordered++; }
            tell(player, ordered + " T-Spheres: focus " + target.getName().getString() + ".");
            return;
        }
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = player.level().clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(32.0D)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.MISS) {
            // Offsets the guard point 0.75 blocks out along the face normal so it sits in the air
            // beside the block hit.
            Vec3 point = hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.75D));
            if (!fits(player, point)) {
                tell(player, "Choose open space beside a block for the guard point."); return;
            }
            for (TSphereEntity drone : fleet) drone.station(point);
            tell(player, fleet.size() + " T-Spheres: guard this position.");
        } else {
            for (TSphereEntity drone : fleet) drone.escort();
            tell(player, fleet.size() + " T-Spheres: escort and defend.");
        }
    }
}
