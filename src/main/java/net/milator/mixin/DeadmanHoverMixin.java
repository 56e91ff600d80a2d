/*
 * Takes over Palladium's FlightHandler tick for ghost players: when DeadmanGhost.active holds for
 * the handler's player, DeadmanFlight.refresh runs and the handler's own tick is cancelled;
 * otherwise the tick runs normally.
 */
package net.milator.mixin;

import net.minecraft.world.entity.player.Player;
import net.milator.DeadmanFlight;
import net.milator.DeadmanGhost;
import net.threetag.palladium.entity.FlightHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FlightHandler.class, remap = false)
public abstract class DeadmanHoverMixin {
    /**
     * Shadow of the handler's own player field, read on every tick for the ghost check.
     */
    @Shadow @Final private Player player;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzSteadyHover(CallbackInfo info) {
        if (!DeadmanGhost.active(player)) return;
        DeadmanFlight.refresh(player);
        info.cancel();
    }
}
