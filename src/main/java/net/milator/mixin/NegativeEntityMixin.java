/*
 * Lets a player who is projecting (NegativeManService) or phased (VisionService) pass through
 * blocks without block effects. Before each move, f_19794_ is set to true for such a player.
 * Inside-block checks are skipped, and block triggers report as ignored. Non-player entities and
 * players in neither state keep vanilla behaviour.
 */
package net.milator.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.milator.NegativeManService;
import net.milator.VisionService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Entity.class, remap = false)
public abstract class NegativeEntityMixin {

    @Inject(method = {"move", "m_6478_"}, at = @At("HEAD"), remap = false)
    private void skipzPhase(CallbackInfo ci) {
        // This only sets the flag to true. Nothing in this method clears it.
        if ((Object) this instanceof Player player && (NegativeManService.projecting(player) || VisionService.phased(player))) player.f_19794_ = true;
    }

    @Inject(method = {"checkInsideBlocks", "m_20101_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzNoBlockContact(CallbackInfo ci) {
        if ((Object) this instanceof Player player && (NegativeManService.projecting(player) || VisionService.phased(player))) ci.cancel();
    }

    @Inject(method = {"isIgnoringBlockTriggers", "m_6090_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzNoTriggers(CallbackInfoReturnable<Boolean> cir) {
        // Returning true makes callers treat the player as ignoring block triggers for as long as
        // either state holds.
        if ((Object) this instanceof Player player && (NegativeManService.projecting(player) || VisionService.phased(player))) cir.setReturnValue(true);
    }
}
