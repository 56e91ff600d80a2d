// Stand-in for Immersive Portals (qouteall.imm_ptl.core.collision.CollisionHelper): an entity whose moving box touches a
// portal passes the blocks behind the portal's plane within the portal's area, so it can step into a portal set in a wall.
package qouteall.imm_ptl.core.collision;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import qouteall.imm_ptl.core.portal.Mirror;
import qouteall.imm_ptl.core.portal.Portal;

public class CollisionHelper {
    private static final double EPSILON = 1.0E-7;

    /**
     * The block shapes {@code entity}, sweeping {@code box}, collides with: the parts lying behind a portal that the box
     * touches and that would carry the entity (a player here, the one the teleportation carries) are left out.
     */
    public static Iterable<VoxelShape> clipBehindPortals(Entity entity, AABB box, Iterable<VoxelShape> shapes) {
        if (!(entity instanceof Player) || entity.m_9236_() == null) return shapes;
        // A portal is found by its entity's box (at its origin) within 4 blocks, as the teleportation looks for it.
        List<Portal> touched = entity.m_9236_().m_6443_(Portal.class, box.m_82400_(4),
                portal -> !(portal instanceof Mirror) && portal.canTeleportEntity(entity) && meets(portal, box, true));
        if (touched.isEmpty()) return shapes;
        List<VoxelShape> kept = new ArrayList<>();
        for (VoxelShape shape : shapes) {
            List<AABB> parts = new ArrayList<>();
            for (AABB part : shape.m_83299_()) if (touched.stream().noneMatch(portal -> meets(portal, part, false))) parts.add(part);
            if (!parts.isEmpty()) kept.add(new VoxelShape(parts));
        }
        return kept;
    }

    /** Whether the box overlaps the portal's rectangle sideways and, {@code across}, reaches its plane, or else lies wholly behind it. */
    static boolean meets(Portal portal, AABB box, boolean across) {
        Vec3 center = box.m_82399_().m_82546_(portal.getOriginPos());
        Vec3 half = new Vec3(box.m_82362_() / 2, box.m_82376_() / 2, (box.f_82293_ - box.f_82290_) / 2);
        Vec3 normal = portal.getNormal();
        double depth = center.m_82526_(normal), reach = extent(half, normal);
        if (across ? Math.abs(depth) > reach + EPSILON : depth + reach > EPSILON) return false;
        return Math.abs(center.m_82526_(portal.axisW)) < portal.width / 2 + extent(half, portal.axisW) - EPSILON
                && Math.abs(center.m_82526_(portal.axisH)) < portal.height / 2 + extent(half, portal.axisH) - EPSILON;
    }

    /** Half the box's length along the axis. */
    private static double extent(Vec3 half, Vec3 axis) {
        return half.f_82479_ * Math.abs(axis.f_82479_) + half.f_82480_ * Math.abs(axis.f_82480_) + half.f_82481_ * Math.abs(axis.f_82481_);
    }
}
