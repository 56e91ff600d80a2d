// Stand-in for Minecraft 1.20.1 (net.minecraft.world.phys.Vec3): only what is called.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;

public class Vec3 implements Position {
    public static final Vec3 f_82478_ = new Vec3(0.0D, 0.0D, 0.0D);
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) { this.f_82479_ = x; this.f_82480_ = y; this.f_82481_ = z; }
    public Vec3(org.joml.Vector3f v) { this(v.x(), v.y(), v.z()); }

    public static Vec3 m_82512_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5D, p.m_123342_() + 0.5D, p.m_123343_() + 0.5D); }
    public static Vec3 m_82528_(Vec3i p) { return new Vec3(p.m_123341_(), p.m_123342_(), p.m_123343_()); }
    public static Vec3 m_82539_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5D, p.m_123342_(), p.m_123343_() + 0.5D); }
    public static Vec3 m_82498_(float xRot, float yRot) {
        float f = Mth.m_14089_(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float f1 = Mth.m_14031_(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float f2 = -Mth.m_14089_(-xRot * ((float) Math.PI / 180F));
        float f3 = Mth.m_14031_(-xRot * ((float) Math.PI / 180F));
        return new Vec3(f1 * f2, f3, f * f2);
    }

    public Vec3 m_82505_(Vec3 to) { return new Vec3(to.f_82479_ - f_82479_, to.f_82480_ - f_82480_, to.f_82481_ - f_82481_); }
    public Vec3 m_82541_() {
        double d = Math.sqrt(f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_);
        return d < 1.0E-4D ? f_82478_ : new Vec3(f_82479_ / d, f_82480_ / d, f_82481_ / d);
    }
    public double m_82526_(Vec3 v) { return f_82479_ * v.f_82479_ + f_82480_ * v.f_82480_ + f_82481_ * v.f_82481_; }
    public Vec3 m_82537_(Vec3 v) { return new Vec3(f_82480_ * v.f_82481_ - f_82481_ * v.f_82480_, f_82481_ * v.f_82479_ - f_82479_ * v.f_82481_, f_82479_ * v.f_82480_ - f_82480_ * v.f_82479_); }
    public Vec3 m_82546_(Vec3 v) { return m_82492_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public Vec3 m_82492_(double x, double y, double z) { return m_82520_(-x, -y, -z); }
    public Vec3 m_82549_(Vec3 v) { return m_82520_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public Vec3 m_82520_(double x, double y, double z) { return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z); }
    public double m_82554_(Vec3 v) { return Math.sqrt(m_82557_(v)); }
    public double m_82557_(Vec3 v) { return m_82531_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public double m_82531_(double x, double y, double z) { double dx = x - f_82479_, dy = y - f_82480_, dz = z - f_82481_; return dx * dx + dy * dy + dz * dz; }
    public Vec3 m_82490_(double f) { return m_82542_(f, f, f); }
    public Vec3 m_82542_(double x, double y, double z) { return new Vec3(f_82479_ * x, f_82480_ * y, f_82481_ * z); }
    public double m_82553_() { return Math.sqrt(m_82556_()); }
    public double m_82556_() { return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_; }
    public double m_165924_() { return Math.sqrt(m_165925_()); }
    public double m_165925_() { return f_82479_ * f_82479_ + f_82481_ * f_82481_; }
    public Vec3 m_165921_(Vec3 to, double t) { return new Vec3(Mth.m_14139_(t, f_82479_, to.f_82479_), Mth.m_14139_(t, f_82480_, to.f_82480_), Mth.m_14139_(t, f_82481_, to.f_82481_)); }
    public Vec3 m_82496_(float a) {
        float c = Mth.m_14089_(a), s = Mth.m_14031_(a);
        return new Vec3(f_82479_, f_82480_ * c + f_82481_ * s, f_82481_ * c - f_82480_ * s);
    }
    public Vec3 m_82524_(float a) {
        float c = Mth.m_14089_(a), s = Mth.m_14031_(a);
        return new Vec3(f_82479_ * c + f_82481_ * s, f_82480_, f_82481_ * c - f_82479_ * s);
    }
    public double m_82507_(Direction.Axis axis) { return axis.m_6150_(f_82479_, f_82480_, f_82481_); }
    public org.joml.Vector3f m_252839_() { return new org.joml.Vector3f((float) f_82479_, (float) f_82480_, (float) f_82481_); }

    @Override public final double m_7096_() { return f_82479_; }
    @Override public final double m_7098_() { return f_82480_; }
    @Override public final double m_7094_() { return f_82481_; }
    public double x() { return f_82479_; }
    public double y() { return f_82480_; }
    public double z() { return f_82481_; }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.f_82479_, f_82479_) == 0 && Double.compare(v.f_82480_, f_82480_) == 0 && Double.compare(v.f_82481_, f_82481_) == 0;
    }
    @Override public int hashCode() {
        long j = Double.doubleToLongBits(f_82479_);
        int i = (int) (j ^ j >>> 32);
        j = Double.doubleToLongBits(f_82480_); i = 31 * i + (int) (j ^ j >>> 32);
        j = Double.doubleToLongBits(f_82481_); return 31 * i + (int) (j ^ j >>> 32);
    }
    @Override public String toString() { return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")"; }
}
