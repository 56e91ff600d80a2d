// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.control.LookControl): only what is called.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob f_24937_;     // mob
    protected float f_24938_;         // yMaxRotSpeed
    protected float f_24939_;         // xMaxRotAngle
    protected int f_186068_;          // lookAtCooldown
    protected double f_24941_, f_24942_, f_24943_;   // wantedX, wantedY, wantedZ

    public LookControl(Mob mob) { this.f_24937_ = mob; }

    /**
     * Vanilla aims at the box centre, not eye height, for non-living targets.
     */
    public void m_24960_(Entity entity, float yMax, float xMax) {
        m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMax, xMax);
    }

    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        f_24941_ = x; f_24942_ = y; f_24943_ = z;
        f_24938_ = yMax; f_24939_ = xMax;
        f_186068_ = 2;
    }

    public void m_8128_() {
        // When idle, vanilla turns the head back toward the body; this just returns.
        if (f_186068_ <= 0) return;
        f_186068_--;
        double dx = f_24941_ - f_24937_.m_20185_(), dy = f_24942_ - f_24937_.m_20188_(), dz = f_24943_ - f_24937_.m_20189_();
        double h = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
        float pitch = (float) (-(Math.atan2(dy, h) * (180F / Math.PI)));
        f_24937_.f_20885_ = rotateTowards(f_24937_.f_20885_, yaw, f_24938_);
        f_24937_.m_146926_(rotateTowards(f_24937_.m_146909_(), pitch, f_24939_));
    }

    protected float rotateTowards(float from, float to, float maxDelta) {
        float diff = ((to - from) % 360F + 540F) % 360F - 180F;
        return from + Math.max(-maxDelta, Math.min(maxDelta, diff));
    }
}
