/*
 * Vector helpers for gliding: heading caps a direction's pitch at 55 degrees, turn steers one unit
 * direction toward another in bounded steps, and fraction and closest project a point onto a rail
 * segment.
 */
package net.milator;

import net.minecraft.world.phys.Vec3;

public final class GlideMath {
    public static Vec3 heading(Vec3 direction) {
        // The vertical component is read as the sine of the pitch and clamped first, so rounding
        // past ±1 cannot make asin return NaN; for y 0.9, pitch 64.2 degrees is cut to 55.
        double pitch = Math.asin(Math.max(-1, Math.min(1, direction.f_82480_)));
        pitch = Math.max(-Math.toRadians(55), Math.min(Math.toRadians(55), pitch));
        Vec3 flat = new Vec3(direction.f_82479_, 0, direction.f_82481_);
        if (flat.m_82556_() < 1.0E-8) flat = new Vec3(0, 0, 1);
        return flat.m_82541_().m_82490_(Math.cos(pitch)).m_82520_(0, Math.sin(pitch), 0);
    }

    public static Vec3 turn(Vec3 current, Vec3 desired) {
        double angle = Math.acos(Math.max(-1, Math.min(1, current.m_82526_(desired))));
        if (angle < 1.0E-4) return desired;
        // Each call rotates at most 0.35 radians, so a 90 degree horizontal turn takes five calls.
        double amount = Math.min(0.35, angle);
        Vec3 cross = current.m_82537_(desired);
        Vec3 axis = cross.m_82556_() < 1.0E-8 ? new Vec3(0, 1, 0) : cross.m_82541_();
        // Rodrigues rotation of current around axis by the clamped angle
        Vec3 v = current.m_82490_(Math.cos(amount))
                .m_82549_(axis.m_82537_(current).m_82490_(Math.sin(amount)))
                .m_82549_(axis.m_82490_(axis.m_82526_(current) * (1 - Math.cos(amount))));
        return heading(v.m_82541_());
    }

    public static double fraction(Vec3 start, Vec3 vector, Vec3 point) {
        return Math.max(0, Math.min(1, point.m_82546_(start).m_82526_(vector) / Math.max(1.0E-8, vector.m_82556_())));
    }

    public static Vec3 closest(GlideTrackEntity rail, Vec3 point) {
        return rail.m_20182_().m_82549_(rail.vector().m_82490_(fraction(rail.m_20182_(), rail.vector(), point)));
    }
}
