/*
 * Skips the player's normal travel step while AerokenesisService reports the player as riding, so
 * the rider does not move through the usual path.
 */
package net.milator.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.milator.AerokenesisService;
import net.milator.client.AerokenesisClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Player.class, remap = false)
public abstract class AerokenesisTravelMixin {
    @Inject(method = {"travel", "m_7023_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzAirRide(Vec3 input, CallbackInfo callback) {
        Player player = (Player) (Object) this;
        if (!AerokenesisService.riding(player)) return;
        // When f_46443_ is false, the step is always skipped. Otherwise AerokenesisClient.travel
        // decides. DistExecutor keeps that client class from being touched outside the client
        // dist, and on any other dist nothing is cancelled in this branch.
        if (!player.m_9236_().f_46443_) callback.cancel();
        else DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (AerokenesisClient.travel(player)) callback.cancel();
        });
    }
}
