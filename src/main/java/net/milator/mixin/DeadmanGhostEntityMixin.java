/*
 * Changes block interaction for any entity that is a Player with DeadmanGhost.active true; every
 * other entity, and any player who is not a ghost, falls through to the original code. Three hooks
 * cover moving, contact with blocks the entity is inside, and the block-trigger query.
 */
package net.milator.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.milator.DeadmanGhost;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Entity.class, remap = false)
public abstract class DeadmanGhostEntityMixin {
    @Inject(method = { "move", "m_6478_" }, at = @At("HEAD"), remap = false)
    private void skipzPhase(CallbackInfo info) {
        // f_19794_ is set to true at the head of each move while the ghost is active; nothing in
        // this mixin sets it back to false.
        if ((Object) this instanceof Player player && DeadmanGhost.active(player)) player.f_19794_ = true;
    }

    @Inject(method = { "checkInsideBlocks", "m_20101_" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzNoBlockContact(CallbackInfo info) {
        if ((Object) this instanceof Player player && DeadmanGhost.active(player)) info.cancel();
    }

    @Inject(method = { "isIgnoringBlockTriggers", "m_6090_" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzNoTriggers(CallbackInfoReturnable<Boolean> info) {
        // Returning true here short-circuits the query, and only for ghosts.
        if ((Object) this instanceof Player player && DeadmanGhost.active(player)) info.setReturnValue(true);
    }
}
