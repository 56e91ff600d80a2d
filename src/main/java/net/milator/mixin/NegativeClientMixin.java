/*
 * Keeps the client-side player's phasing state refreshed and stops it from dropping items while
 * phased. NegativeFlight and VisionPhase are refreshed both before and after aiStep, so both run
 * again after aiStep's own changes.
 */
package net.milator.mixin;

import net.minecraft.client.player.LocalPlayer;
import net.milator.NegativeFlight;
import net.milator.NegativeManService;
import net.milator.VisionPhase;
import net.milator.VisionService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LocalPlayer.class, priority = 1500, remap = false)
public abstract class NegativeClientMixin {

    /**
     * Refreshing at HEAD means aiStep's movement code starts from current flight and phase state.
     */
    @Inject(method = {"aiStep", "m_8107_"}, at = @At("HEAD"), remap = false)
    private void skipzNoWallEjection(CallbackInfo ci) {
        LocalPlayer player = (LocalPlayer) (Object) this;
        NegativeFlight.refresh(player);
        VisionPhase.refresh(player);
    }

    @Inject(method = {"aiStep", "m_8107_"}, at = @At("RETURN"), remap = false)
    private void skipzKeepNativeFlight(CallbackInfo ci) {
        NegativeFlight.refresh((LocalPlayer) (Object) this);
        VisionPhase.refresh((LocalPlayer) (Object) this);
    }

    @Inject(method = {"drop", "m_108700_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzNoDropPrediction(CallbackInfoReturnable<Boolean> cir) {
        // Setting false at HEAD returns before the vanilla body, so no drop happens while the
        // player is projecting or phased.
        if (NegativeManService.projecting((LocalPlayer) (Object) this) || VisionService.phased((LocalPlayer) (Object) this)) cir.setReturnValue(false);
    }
}
