/*
 * Makes a LivingEntity report itself as neither pickable nor pushable when DeadmanService marks it
 * as controlled, or when it is a player with an active DeadmanGhost; otherwise the normal answers
 * stand.
 */
package net.milator.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.milator.DeadmanGhost;
import net.milator.DeadmanService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LivingEntity.class, remap = false)
public abstract class DeadmanBodyMixin {
    /** Possessed hosts and active Deadman ghosts can be neither picked nor pushed. */
    @Inject(method = {"isPickable", "m_6087_", "isPushable", "m_6094_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzHiddenHost(CallbackInfoReturnable<Boolean> callback) {
        // The Player pattern matches only for players, so non-player hosts are judged by
        // DeadmanService alone.
        if (DeadmanService.controlled((LivingEntity)(Object)this)
                || ((Object)this instanceof Player player && DeadmanGhost.active(player)))
            callback.setReturnValue(false);
    }
}
