package net.milator.mixin;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.Entity;
import net.milator.TimeFlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientLevel.class, remap = false)
public abstract class ClientTimeMixin {
    /** Skip the client tick of non-player entities that TimeFlow holds back this tick. */
    @Inject(method = {"tickNonPassenger", "m_104639_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skip(Entity entity, CallbackInfo callback) {
        // Players are left out here so their own client tick always runs. Setting the old position
        // keeps interpolation still while the entity is skipped.
        if (!(entity instanceof Player) && TimeFlow.skip(entity)) {
            entity.m_146867_();
            callback.cancel();
        }
    }

    /** Passengers held back by TimeFlow skip their tick the same way. */
    @Inject(method = {"tickPassenger", "m_104641_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void passenger(Entity vehicle, Entity entity, CallbackInfo callback) {
        if (TimeFlow.skip(entity)) {
            entity.m_146867_();
            callback.cancel();
        }
    }
}
