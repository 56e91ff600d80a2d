/*
 * Lets three client features hide body parts after Palladium has computed an entity's modified
 * body parts, by passing each of them the computed result in turn.
 */
package net.milator.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.milator.client.HelmetUniformClient;
import net.milator.client.MutationClient;
import net.milator.client.TechJacketClient;
import net.threetag.palladium.entity.BodyPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BodyPart.class, remap = false)
public abstract class HelmetBodyPartsMixin {

    @Inject(
            method = "getModifiedBodyParts(Lnet/minecraft/world/entity/LivingEntity;Z)Lnet/threetag/palladium/entity/BodyPart$ModifiedBodyPartResult;",
            at = @At("RETURN"),
            remap = false
    )
    private static void skipzHelmetParts(LivingEntity entity, boolean useObj, CallbackInfoReturnable<BodyPart.ModifiedBodyPartResult> callback) {
        // This runs at RETURN and never replaces the value, so any effect of these calls must come
        // through the result object they receive. They run in a fixed order: helmet, then
        // mutation, then tech jacket.
        HelmetUniformClient.hideOriginalParts(entity, callback.getReturnValue());
        MutationClient.hide(entity, callback.getReturnValue());
        TechJacketClient.hide(entity, callback.getReturnValue());
    }
}
