/*
 * Brackets every PowerHandler tick with DeadmanTransitions calls: begin runs at the head and end
 * at each normal return. As a result, begin and end come in pairs around each tick that returns
 * normally.
 */
package net.milator.mixin;

import net.milator.DeadmanTransitions;
import net.threetag.palladium.power.PowerHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PowerHandler.class, remap = false)
public abstract class DeadmanPowerTickMixin {
    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void skipzBeginPowerTick(CallbackInfo info) {
        DeadmanTransitions.begin();
    }

    @Inject(method = "tick", at = @At("RETURN"), remap = false)
    private void skipzEndPowerTick(CallbackInfo info) {
        DeadmanTransitions.end();
    }
}
