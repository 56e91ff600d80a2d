/*
 * On the server, holds still a player who is a statue or captured by CompressService. Each
 * connection tick clears the floating state, and movement, interaction, item use, player action
 * and player command packets are dropped.
 */
package net.milator.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.milator.CompressService;
import net.milator.StatueService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class StatueConnectionMixin {

    @Inject(method = {"tick", "m_9933_"}, at = @At("HEAD"), remap = false)
    private void statueFloating(CallbackInfo callback) {
        if (CompressService.captured(((ServerGamePacketListenerImpl) (Object) this).f_9743_) ||
                        StatueService.active(((ServerGamePacketListenerImpl) (Object) this).f_9743_)) {
            // The floating flag and its tick counter are reset through ConnectionFloatingAccessor
            // at the head of every tick, so the tick body always sees both at their reset values.
            ConnectionFloatingAccessor accessor = (ConnectionFloatingAccessor) this;
            accessor.skipzSetFloating(false);
            accessor.skipzSetFloatingTicks(0);
        }
    }

    @Inject(method = {"handleMovePlayer", "m_7185_", "handleInteract", "m_6946_", "handleUseItem", "m_5760_",
                    "handleUseItemOn", "m_6371_", "handlePlayerAction", "m_7502_", "handlePlayerCommand", "m_5681_"},
                    at = @At("HEAD"), cancellable = true, remap = false)
    private void statueInput(CallbackInfo callback) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        // The tick hook resets floating without a thread check. Input, by contrast, is cut only
        // when the server-thread check passes, and it is discarded without feedback.
        if (player.f_8924_.m_18695_() && (StatueService.active(player) || CompressService.captured(player)))
            callback.cancel();
    }
}
