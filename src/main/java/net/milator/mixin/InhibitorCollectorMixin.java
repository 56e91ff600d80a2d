/*
 * Filters which powers a Palladium PowerCollector may add to its entity, consulting
 * InhibitorService and ServerPowerRules on each addPower call.
 */
package net.milator.mixin;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.milator.InhibitorService;
import net.milator.ServerPowerRules;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PowerCollector.class, remap = false)
public abstract class InhibitorCollectorMixin {
    @Shadow @Final private LivingEntity entity;

    @Inject(method = "addPower", at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzRetiredGrant(Power power, Supplier<IPowerValidator> validator,
                                   CallbackInfo info) {
        // A null power passes through to the original method. Otherwise the grant is cancelled if
        // rejectGrant returns true or collect returns false; because of ||, collect is not asked
        // once rejectGrant has already rejected the power.
        if (power != null && (InhibitorService.rejectGrant(entity, power.getId())
                || !ServerPowerRules.collect(entity, power.getId()))) info.cancel();
    }
}
