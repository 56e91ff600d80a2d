// Stand-in for Minecraft 1.20.1 (net.minecraft.world.phys.AABB): only what is called.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2); this.f_82289_ = Math.min(y1, y2); this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2); this.f_82292_ = Math.max(y1, y2); this.f_82293_ = Math.max(z1, z2);
    }
    public AABB(BlockPos p) { this(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_() + 1, p.m_123342_() + 1, p.m_123343_() + 1); }
    public AABB(BlockPos a, BlockPos b) { this(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_()); }
    public AABB(Vec3 a, Vec3 b) { this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_); }



    public AABB m_82369_(Vec3 v) { return m_82363_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public AABB m_82363_(double x, double y, double z) {
        double a = f_82288_, b = f_82289_, c = f_82290_, d = f_82291_, e = f_82292_, f = f_82293_;
        if (x < 0) a += x; else if (x > 0) d += x;
        if (y < 0) b += y; else if (y > 0) e += y;
        if (z < 0) c += z; else if (z > 0) f += z;
        return new AABB(a, b, c, d, e, f);
    }
    public AABB m_82377_(double x, double y, double z) { return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z); }
    public AABB m_82400_(double v) { return m_82377_(v, v, v); }
    public AABB m_82406_(double v) { return m_82377_(-v, -v, -v); }
    public AABB m_82367_(AABB o) {
        return new AABB(Math.min(f_82288_, o.f_82288_), Math.min(f_82289_, o.f_82289_), Math.min(f_82290_, o.f_82290_),
                Math.max(f_82291_, o.f_82291_), Math.max(f_82292_, o.f_82292_), Math.max(f_82293_, o.f_82293_));
    }
    public AABB m_82386_(double x, double y, double z) { return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z); }
    public AABB m_82383_(Vec3 v) { return m_82386_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public boolean m_82381_(AABB o) { return m_82314_(o.f_82288_, o.f_82289_, o.f_82290_, o.f_82291_, o.f_82292_, o.f_82293_); }
    public boolean m_82314_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return f_82288_ < x2 && f_82291_ > x1 && f_82289_ < y2 && f_82292_ > y1 && f_82290_ < z2 && f_82293_ > z1;
    }
    public boolean m_82390_(Vec3 v) { return m_82393_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public boolean m_82393_(double x, double y, double z) {
        return x >= f_82288_ && x < f_82291_ && y >= f_82289_ && y < f_82292_ && z >= f_82290_ && z < f_82293_;
    }
    public double m_82362_() { return f_82291_ - f_82288_; }
    public double m_82376_() { return f_82292_ - f_82289_; }
    public Vec3 m_82399_() { return new Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2); }

    /** Slab-method ray clip: the first point where from→to enters the box; none when from is already in it, as in the game. */
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        // Unlike the game, a hit exactly at to still counts, since t may reach 1, and faces get
        // none of the game's 1.0E-7 margin at their edges.
        double tMin = 0.0D, tMax = 1.0D;
        double[] o = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] d = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
        double[] lo = {f_82288_, f_82289_, f_82290_}, hi = {f_82291_, f_82292_, f_82293_};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12D) {
                if (o[i] < lo[i] || o[i] > hi[i]) return Optional.empty();
            } else {
                double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
                if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
                tMin = Math.max(tMin, t1); tMax = Math.min(tMax, t2);
                if (tMin > tMax) return Optional.empty();
            }
        }
        if (tMin <= 0.0D) return Optional.empty();
        return Optional.of(new Vec3(o[0] + d[0] * tMin, o[1] + d[1] * tMin, o[2] + d[2] * tMin));
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AABB b)) return false;
        return Double.compare(b.f_82288_, f_82288_) == 0 && Double.compare(b.f_82289_, f_82289_) == 0 && Double.compare(b.f_82290_, f_82290_) == 0
                && Double.compare(b.f_82291_, f_82291_) == 0 && Double.compare(b.f_82292_, f_82292_) == 0 && Double.compare(b.f_82293_, f_82293_) == 0;
    }
    @Override public int hashCode() {
        return java.util.Objects.hash(f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_);
    }
    @Override public String toString() { return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]"; }
}
