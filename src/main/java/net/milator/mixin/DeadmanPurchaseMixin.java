/*
 * Blocks Palladium's buyable-condition purchase in two cases and leaves every other purchase
 * untouched.
 */
package net.milator.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.milator.BorrowedPowerHolder;
import net.milator.DeadmanService;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BuyableCondition.class, remap = false)
public abstract class DeadmanPurchaseMixin {
    @Inject(method = "buy", at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzTemporaryTraining(LivingEntity entity, AbilityInstance ability,
                                        CallbackInfo info) {
        // Cancels when the ability's holder is a BorrowedPowerHolder or the buying entity is under
        // DeadmanService control. Either test alone is enough, and controlled is not asked when
        // the first test is already true.
        if (ability.getHolder() instanceof BorrowedPowerHolder
                || DeadmanService.controlled(entity)) info.cancel();
    }
}
