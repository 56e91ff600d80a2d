// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.control.MoveControl): only what is called.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob f_24974_;          // mob
    protected double f_24975_;             // wantedX
    protected double f_24976_;             // wantedY
    protected double f_24977_;             // wantedZ
    protected double f_24978_;             // speedModifier
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) { this.f_24974_ = mob; }


    public void m_6849_(double x, double y, double z, double speed) {
        f_24975_ = x; f_24976_ = y; f_24977_ = z; f_24978_ = speed;
        if (f_24981_ != Operation.JUMPING) f_24981_ = Operation.MOVE_TO;
    }

    public void m_8126_() {
        if (f_24981_ == Operation.MOVE_TO) {
            f_24981_ = Operation.WAIT;
            double dx = f_24975_ - f_24974_.m_20185_(), dy = f_24976_ - f_24974_.m_20186_(), dz = f_24977_ - f_24974_.m_20189_();
            if (dx * dx + dy * dy + dz * dz < 2.5000003E-7) { f_24974_.m_21564_(0.0F); return; }
            float yaw = (float) (Math.atan2(dz, dx) * (180F / Math.PI)) - 90.0F;
            f_24974_.m_146922_(m_24991_(f_24974_.m_146908_(), yaw, 90.0F));
            f_24974_.m_7910_((float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_)));
            // Vanilla may also jump here for a higher target or blocking block; this never jumps.
            f_24974_.m_21564_(f_24974_.m_6113_());
        } else {
            f_24974_.m_21564_(0.0F);
        }
    }

    protected float m_24991_(float from, float to, float maxChange) {
        float diff = ((to - from) % 360F + 540F) % 360F - 180F;
        diff = Math.max(-maxChange, Math.min(maxChange, diff));
        // Vanilla wraps this into 0..360; here it may leave that range.
        float r = from + diff;
        return r;
    }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
