/*
 * Wraps each Palladium FlightHandler tick with NegativeFlight.refresh calls on the handler's
 * player, one before the flight logic and one after it. The flight code sees refreshed state, and
 * whatever it changes is followed by another refresh.
 */
package net.milator.mixin;

import net.minecraft.world.entity.player.Player;
import net.milator.NegativeFlight;
import net.threetag.palladium.entity.FlightHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FlightHandler.class, remap = false)
public abstract class NegativeHoverMixin {

    /**
     * Shadows the handler's own final player field, giving the injections the player whose flight
     * is ticking.
     */
    @Shadow
    @Final
    private Player player;

    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void negativePhaseBeforeFlight(CallbackInfo ci) {
        NegativeFlight.refresh(this.player);
    }

    @Inject(method = "tick", at = @At("RETURN"), remap = false)
    private void negativePhaseAfterFlight(CallbackInfo ci) {
        NegativeFlight.refresh(this.player);
    }
}
