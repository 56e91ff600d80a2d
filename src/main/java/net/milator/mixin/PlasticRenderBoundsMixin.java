/*
 * Lets PlasticClient adjust the culling box of client-side players.
 */
package net.milator.mixin;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.milator.client.PlasticClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LivingEntity.class, remap = false)
public abstract class PlasticRenderBoundsMixin {

    /**
     * At RETURN, PlasticClient.bounds receives the box vanilla computed, and its result replaces
     * it. Other living entities keep the vanilla box.
     */
    @Inject(method = {"getBoundingBoxForCulling", "m_6921_"}, at = @At("RETURN"), cancellable = true, remap = false)
    private void elasticBounds(CallbackInfoReturnable<AABB> cir) {
        if ((Object) this instanceof AbstractClientPlayer player) cir.setReturnValue(PlasticClient.bounds(player, cir.getReturnValue()));
    }
}
