// Stand-in for Immersive Portals' q_misc_util (qouteall.q_misc_util.my_util.DQuaternion): a double-precision unit quaternion.
package qouteall.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

public final class DQuaternion {
    public static final DQuaternion identity = new DQuaternion(0, 0, 0, 1);
    public final double x, y, z, w;

    public DQuaternion(double x, double y, double z, double w) {
        this.x = x; this.y = y; this.z = z; this.w = w;
    }

    /** The rotation by the angle (degrees) about the axis. */
    public static DQuaternion rotationByDegrees(Vec3 axis, double degrees) {
        Vec3 a = axis.m_82541_();
        double half = Math.toRadians(degrees) / 2, s = Math.sin(half);
        return new DQuaternion(a.f_82479_ * s, a.f_82480_ * s, a.f_82481_ * s, Math.cos(half));
    }

    public DQuaternion getConjugated() { return new DQuaternion(-x, -y, -z, w); }

    public DQuaternion hamiltonProduct(DQuaternion o) {
        return new DQuaternion(w * o.x + x * o.w + y * o.z - z * o.y, w * o.y - x * o.z + y * o.w + z * o.x,
                w * o.z + x * o.y - y * o.x + z * o.w, w * o.w - x * o.x - y * o.y - z * o.z);
    }

    /** The vector turned by this rotation. */
    public Vec3 rotate(Vec3 v) {
        DQuaternion r = hamiltonProduct(new DQuaternion(v.f_82479_, v.f_82480_, v.f_82481_, 0)).hamiltonProduct(getConjugated());
        return new Vec3(r.x, r.y, r.z);
    }
}
