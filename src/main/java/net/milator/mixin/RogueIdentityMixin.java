/*
 * Rewrites the answers of the superpower lookups so that the powers an entity appears to have can
 * differ from what is stored. The list lookup is replaced after it has run. The single-power check
 * is decided before it runs. Both answers therefore come from RogueService.
 */
package net.milator.mixin;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.milator.RogueService;
import net.threetag.palladium.power.SuperpowerUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SuperpowerUtil.class, remap = false)
public abstract class RogueIdentityMixin {

    @Inject(method = "getSuperpowerIds", at = @At("RETURN"), cancellable = true, remap = false)
    private static void echoIds(LivingEntity entity, CallbackInfoReturnable<Collection<ResourceLocation>> callback) {
        // The original list is handed to visibleIds, and its result fully replaces the return
        // value.
        callback.setReturnValue(RogueService.visibleIds(entity, callback.getReturnValue()));
    }

    @Inject(method = "hasSuperpower(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/resources/ResourceLocation;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private static void echoPresence(LivingEntity entity, ResourceLocation id, CallbackInfoReturnable<Boolean> callback) {
        // Suppression is tested first, so an id that is both suppressed and borrowed reads as
        // absent. When neither applies, the original check runs unchanged.
        if (RogueService.suppressed(entity, id)) {
            callback.setReturnValue(false);
        } else if (RogueService.borrows(entity, id)) {
            callback.setReturnValue(true);
        }
    }
}
