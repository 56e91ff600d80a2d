/*
 * Stops the purchase of a buyable ability condition when RogueService reports that the entity
 * borrows the power owning the ability.
 */
package net.milator.mixin;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.milator.RogueService;
import net.threetag.palladium.condition.BuyableCondition;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BuyableCondition.class, remap = false)
public abstract class RoguePurchaseMixin {

    @Inject(method = "buy", at = @At("HEAD"), cancellable = true, remap = false)
    private void noPermanentEchoTraining(LivingEntity entity, AbilityInstance ability, CallbackInfo callback) {
        ResourceLocation id = ability.getHolder().getPower().getId();
        // Cancelling at the head skips the whole buy body, so no part of the purchase is applied
        // for a borrowed power. Other powers are bought as normal.
        if (RogueService.borrows(entity, id)) {
            callback.cancel();
        }
    }
}
