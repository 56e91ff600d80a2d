/*
 * Lets TimeFlow freeze entities in a server level by skipping their per-tick update. Top-level
 * entities that are server players are never skipped, but passengers are checked with no exclusion
 * for players.
 */
package net.milator.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.milator.TimeFlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerLevel.class, remap = false)
public abstract class ServerTimeMixin {

    @Inject(method = {"tickNonPassenger", "m_8647_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skip(Entity entity, CallbackInfo callback) {
        if (!(entity instanceof ServerPlayer) && TimeFlow.skip(entity)) {
            // This call is the only work a skipped entity still gets this tick, because the cancel
            // that follows bypasses the whole original tick body.
            entity.m_146867_();
            callback.cancel();
        }
    }

    @Inject(method = {"tickPassenger", "m_8662_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void passenger(Entity vehicle, Entity passenger, CallbackInfo callback) {
        // Any passenger TimeFlow skips is frozen, including a player riding a vehicle.
        if (TimeFlow.skip(passenger)) {
            passenger.m_146867_();
            callback.cancel();
        }
    }
}
