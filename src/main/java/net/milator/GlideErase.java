/*
 * Lets a player erase one of their own glide tracks by looking at it. target casts the view ray
 * and keeps the nearest track it crosses, using hit to test one track in that track's own frame.
 * cast then ends the owner's cast if it is the erased one, detaches riders on it, and discards
 * every segment sharing the target's cast id. Permanent tracks are also removed through
 * GlideRails, and an erase cooldown is stored in the GlideService data.
 */
package net.milator;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class GlideErase {
    /**
     * Length of the view ray in blocks; the message in cast quotes the same 32.
     */
    public static final double REACH = 32;

    /**
     * Maps both ray ends into a frame where x runs along the track's horizontal direction, y is
     * height above the sloped ribbon and z is sideways. It then tests them against a thin box,
     * horizontal long and about 0.96 wide, grown by 0.06. A local hit is turned back into a world
     * point by interpolating from a to b at the fraction GlideMath.fraction returns.
     */
    static Optional<Vec3> hit(GlideTrackEntity track, Vec3 a, Vec3 b) {
        Vec3 vector = track.vector();
        double horizontal = Math.hypot(vector.f_82479_, vector.f_82481_);
        // A track with almost no horizontal extent has no usable axis, so it is never hit.
        if (horizontal < .0001D) return Optional.empty();

        Vec3 axis = new Vec3(vector.f_82479_ / horizontal,
                0, vector.f_82481_ / horizontal);
        Vec3 side = new Vec3(-axis.f_82481_, 0, axis.f_82479_);
        double slope = vector.f_82480_ / horizontal;
        Vec3 from = local(a.m_82546_(track.m_20182_()), axis, side, slope);
        Vec3 to = local(b.m_82546_(track.m_20182_()), axis, side, slope);

        AABB body = new AABB(0, -.02D, -.48D, horizontal, .035D, .48D)
                .m_82400_(.06D);
        // A ray starting inside the ribbon hits at its start point.
        if (body.m_82390_(from)) return Optional.of(a);
        return body.m_82371_(from, to)
                .map(local -> a.m_165921_(b, GlideMath.fraction(from, to.m_82546_(from), local)));
    }

    /**
     * With axis (0.6,0,0.8), side (-0.8,0,0.6), slope 0.3 and offset (3,1,4), along is 5, height
     * is 1 - 1.5 = -0.5 and side is 0: a point half a block below the ribbon's far end.
     */
    static Vec3 local(Vec3 vector, Vec3 axis, Vec3 side, double slope) {
        double along = vector.m_82526_(axis);
        return new Vec3(along, vector.f_82480_ - along * slope, vector.m_82526_(side));
    }

    static GlideTrackEntity target(ServerPlayer player) {
        // The ray is cut at the first solid block, so tracks behind walls are ignored.
        Vec3 from = player.m_146892_();
        Vec3 to = from.m_82549_(player.m_20154_().m_82490_(REACH));
        BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (block.m_6662_() != HitResult.Type.MISS) to = block.m_82450_();
        GlideTrackEntity nearest = null;
        // Uses squared distances throughout; starting from the ray's full length means only hits
        // within it can win, and the closest one is kept.
        double distance = from.m_82557_(to);
        // Candidates come from the ray's bounding box grown by 0.7, limited to tracks that are
        // neither removed nor expired.
        for (GlideTrackEntity track : player.m_9236_().m_6443_(GlideTrackEntity.class,
                new AABB(from, to).m_82400_(.7),
                entity -> !entity.m_213877_()
                        && entity.expires() > player.m_9236_().m_46467_())) {
            Optional<Vec3> hit = hit(track, from, to);
            if (hit.isEmpty()) continue;
            double hitDistance = from.m_82557_(hit.get());
            if (hitDistance < distance) {
                distance = hitDistance;
                nearest = track;
            }
        }
        return nearest;
    }

    public static int cast(ServerPlayer player) {
        // Returns 0 with no effect unless glide is ready, erase is trained and the erase cooldown
        // has passed.
        if (!GlideService.ready(player) || !GlideService.trained(player, "erase"))
            return 0;
        long now = player.f_8924_.m_129783_().m_46467_();
        if (GlideService.data(player).m_128454_("erase_cooldown") > now) return 0;
        GlideTrackEntity target = target(player);
        if (target == null) {
            GlideService.tell(player, "Look at a sky-track within 32 blocks.");
            return 0;
        }
        // Only the track's owner may erase it; all segments are then grouped by the target's cast
        // id.
        if (!player.m_20148_().equals(target.ownerId())) {
            GlideService.tell(player, "Only the owner can unweave this rail.");
            return 0;
        }
        UUID id = target.castId();
        if (id == null) return 0;
        // Collected before anything is removed: live tracks in GlideService.LIVE with the same
        // cast id and owner.
        List<GlideTrackEntity> peers = GlideService.LIVE.stream()
                .filter(track -> !track.m_213877_() && id.equals(track.castId())
                        && player.m_20148_().equals(track.ownerId()))
                .toList();

        // If the player's current cast is the one being erased, GlideService.end runs first.
        GlideService.State state = GlideService.states.get(player.m_20148_());
        if (state != null && state.cast != null && id.equals(state.cast.id))
            GlideService.end(player);
        // Every player in the same level riding a segment of this cast is detached, iterating over
        // a copy of the player list.
        for (ServerPlayer passenger : List.copyOf(player.m_284548_().m_6907_())) {
            GlideService.Rider rider = GlideService.riders.get(passenger.m_20148_());
            if (rider != null && id.equals(rider.segment.castId()))
                GlideService.detach(passenger, false);
        }
        // When the erased cast is the one recorded as last_cast, that record is cleared and
        // track_length is reset to 0.
        if (GlideService.data(player).m_128403_("last_cast")
                && id.equals(GlideService.data(player).m_128342_("last_cast"))) {
            GlideService.data(player).m_128473_("last_cast");
            GlideService.data(player).m_128405_("track_length", 0);
        }
        DustParticleOptions ribbon = new DustParticleOptions(
                new Vector3f(.25F, .9F, 1F), .7F);
        // Marks the midpoint of every fourth peer by index, and adds a larger burst at the
        // target's midpoint.
        for (GlideTrackEntity peer : peers)
            if (peer.index() % 4 == 0 && peer.m_9236_() instanceof ServerLevel level) {
                Vec3 mid = peer.m_20182_().m_82549_(peer.vector().m_82490_(.5D));
                level.m_8767_(ribbon, mid.f_82479_, mid.f_82480_ + .04D, mid.f_82481_,
                        3, .18D, .04D, .18D, .025D);
            }
        Vec3 hit = target.m_20182_().m_82549_(target.vector().m_82490_(.5D));
        player.m_284548_().m_8767_(ribbon, hit.f_82479_, hit.f_82480_ + .04D,
                hit.f_82481_, 16, .25D, .07D, .25D, .04D);
        // Permanent tracks are also removed from GlideRails before the entities are discarded.
        if (target.permanent()) GlideRails.remove(player.f_8924_, id, true);
        for (GlideTrackEntity peer : peers)
            if (!peer.m_213877_()) peer.m_146870_();
        if (!target.m_213877_()) target.m_146870_();
        player.m_284548_().m_5594_(null, BlockPos.m_274446_(hit),
                SoundEvents.f_144242_, SoundSource.PLAYERS, .7F, .8F);
        // The cooldown base of 20 goes through MutationService.cooldown.
        GlideService.data(player).m_128356_("erase_cooldown",
                now + MutationService.cooldown(player, 20L));
        GlideService.tell(player, target.permanent()
                ? "Skyway unwoven." : "Ribbon unwoven.");
        return 1;
    }
}
