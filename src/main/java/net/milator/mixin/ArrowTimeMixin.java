/*
 * Runs an airborne arrow's tick at a 1/rate fraction. At tick start it scales velocity down,
 * raises damage by the same factor and forces no-gravity. At tick end it restores both values and
 * rescales velocity with fractional drag and gravity.
 */
package net.milator.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import net.milator.TimeAwareArrow;
import net.milator.TimeFlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractArrow.class, remap = false)
public abstract class ArrowTimeMixin implements TimeAwareArrow {
    @Override public boolean skipzAirborne() {
        return !((ArrowGroundAccessor)this).skipzInGround();
    }

    @Unique private double skipzScale = 1.0D;
    @Unique private boolean skipzGravity;
    @Unique private double skipzDamage;

    @Inject(method = {"tick", "m_8119_"}, at = @At("HEAD"), remap = false)
    private void start(CallbackInfo callback) {
        AbstractArrow arrow = (AbstractArrow)(Object)this;
        // Arrows in the ground keep scale 1, which makes both hooks do nothing for that tick.
        skipzScale = ((ArrowGroundAccessor)this).skipzInGround() ? 1D : 1D / TimeFlow.rate(arrow);
        if (skipzScale == 1D) return;
        skipzDamage = arrow.m_36789_();
        arrow.m_36781_(skipzDamage / skipzScale);
        skipzGravity = arrow.m_20068_();
        arrow.m_20242_(true);
        arrow.m_20256_(arrow.m_20184_().m_82490_(skipzScale));
        if (!TimeFlow.advances(arrow)) arrow.f_19797_--;
    }

    @Inject(method = {"tick", "m_8119_"}, at = @At("RETURN"), remap = false)
    private void end(CallbackInfo callback) {
        if (skipzScale == 1D) return;
        AbstractArrow arrow = (AbstractArrow)(Object)this;
        arrow.m_20242_(skipzGravity);
        arrow.m_36781_(skipzDamage);
        if (!((ArrowGroundAccessor)this).skipzInGround() && !arrow.m_213877_()) {
            double base = arrow.m_20069_() ? 0.6D : 0.99D;
            // Dividing by base offsets one whole factor of base, pow(base, scale) applies the
            // fractional one, and dividing by scale returns to full-rate units. At rate 2 in air
            // the factor is 0.99^0.5 / 0.99 / 0.5 ≈ 2.01, and gravity adds −0.025.
            Vec3 velocity = arrow.m_20184_().m_82490_(Math.pow(base, skipzScale) / base / skipzScale);
            if (!skipzGravity) velocity = velocity.m_82520_(0D, -0.05D * skipzScale, 0D);
            arrow.m_20256_(velocity);
        }
        skipzScale = 1D;
    }
}
