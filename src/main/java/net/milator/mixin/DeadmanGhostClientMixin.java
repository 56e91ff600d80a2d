/*
 * Hooks the local client player so that DeadmanFlight.refresh runs at both the start and the end
 * of each aiStep call. While DeadmanGhost.active holds, ability updates and item drops from that
 * player are also suppressed. The ghost check is made on every call, so these hooks add nothing
 * once the player stops being a ghost.
 */
package net.milator.mixin;

import net.minecraft.client.player.LocalPlayer;
import net.milator.DeadmanFlight;
import net.milator.DeadmanGhost;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LocalPlayer.class, priority = 1500, remap = false)
public abstract class DeadmanGhostClientMixin {
    @Inject(method = { "aiStep", "m_8107_" }, at = @At("HEAD"), remap = false)
    private void skipzNoWallEjection(CallbackInfo info) {
        DeadmanFlight.refresh((LocalPlayer) (Object) this);
    }

    @Inject(method = { "aiStep", "m_8107_" }, at = @At("RETURN"), remap = false)
    private void skipzKeepNativeFlight(CallbackInfo info) {
        DeadmanFlight.refresh((LocalPlayer) (Object) this);
    }

    /**
     * Refresh runs before cancelling, so the flight state is reapplied in place of the skipped
     * ability update; for a non-ghost the original method runs untouched.
     */
    @Inject(method = { "onUpdateAbilities", "m_6885_" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzNoFlightModeSwitch(CallbackInfo info) {
        if (DeadmanGhost.active((LocalPlayer) (Object) this)) {
            DeadmanFlight.refresh((LocalPlayer) (Object) this);
            info.cancel();
        }
    }

    /**
     * Setting a return value cancels drop, so it reports false and does none of its own work.
     */
    @Inject(method = { "drop", "m_108700_" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzNoDropPrediction(CallbackInfoReturnable<Boolean> info) {
        if (DeadmanGhost.active((LocalPlayer) (Object) this)) info.setReturnValue(false);
    }
}
