/*
 * Freezes a server player's per-tick update whenever TimeFlow.advances returns false for them. It
 * cancels doTick at HEAD, so none of that method's body runs that tick.
 */
package net.milator.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.milator.TimeFlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerPlayer.class, remap = false)
public abstract class PlayerTimeMixin {

    @Inject(method = {"doTick", "m_9240_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skip(CallbackInfo ci) {
        if (!TimeFlow.advances((ServerPlayer) (Object) this)) ci.cancel();
    }
}
