/*
 * Takes over server handling of a movement packet while AerokenesisService reports the player as
 * riding. Only the packet's two rotation values are copied onto the player, and the original
 * handler is always skipped for a rider, so nothing else in the packet is applied.
 */
package net.milator.mixin;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.milator.AerokenesisService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class AerokenesisConnectionMixin {

    @Inject(method = {"handleMovePlayer", "m_7185_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzAirMovement(ServerboundMovePlayerPacket packet, CallbackInfo callback) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        // A player who is not riding, or who fails the f_8924_ check, goes through the normal
        // handler untouched.
        if (!player.f_8924_.m_18695_() || !AerokenesisService.riding(player)) return;
        float yaw = packet.m_134131_(player.m_146908_());
        float pitch = packet.m_134142_(player.m_146909_());
        // Both values must be finite before either is applied. The second value is clamped, so 120
        // becomes 90 and -135 becomes -90.
        if (Float.isFinite(yaw) && Float.isFinite(pitch)) {
            player.m_146922_(yaw);
            player.m_5616_(yaw);
            player.m_146926_(Math.max(-90F, Math.min(90F, pitch)));
        }
        // The handler is cancelled even when the rotation was rejected, so a non-finite packet is
        // simply dropped for a rider.
        callback.cancel();
    }
}
