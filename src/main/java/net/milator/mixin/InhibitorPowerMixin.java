/*
 * Wraps each PowerHandler tick with InhibitorService.beginCollection and endCollection for the
 * handler's entity, so everything the tick does falls between the two service calls for that
 * entity.
 */
package net.milator.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.milator.InhibitorService;
import net.threetag.palladium.power.PowerHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PowerHandler.class, remap = false)
public abstract class InhibitorPowerMixin {
    @Shadow @Final private LivingEntity entity;

    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void skipzBegin(CallbackInfo info) {
        InhibitorService.beginCollection(entity);
    }

    /**
     * endCollection runs at each normal return of tick, after all of the tick's own work, and
     * pairs with the beginCollection made at its head.
     */
    @Inject(method = "tick", at = @At("RETURN"), remap = false)
    private void skipzEnd(CallbackInfo info) {
        InhibitorService.endCollection(entity);
    }
}
