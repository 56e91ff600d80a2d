/*
 * Intercepts movement packets from players that GlideService.locked reports as locked, copies only
 * the rotation from the packet, and discards the rest.
 */
package net.milator.mixin;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.milator.GlideService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class GlideConnectionMixin {
    @Inject(method = { "handleMovePlayer", "m_7185_" }, at = @At("HEAD"), cancellable = true,
            remap = false)
    private void skipzTrackMovement(ServerboundMovePlayerPacket packet, CallbackInfo info) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        // The takeover happens only on the server thread; an unlocked player's packet goes to the
        // normal handler.
        if (!player.f_8924_.m_18695_() || !GlideService.locked(player)) return;
        float yaw = packet.m_134131_(player.m_146908_());
        float pitch = packet.m_134142_(player.m_146909_());
        // If either angle is NaN or infinite, no rotation is applied at all, but the packet is
        // still cancelled below.
        if (Float.isFinite(yaw) && Float.isFinite(pitch)) {
            player.m_146922_(yaw);
            player.m_5616_(yaw);
            // Pitch is clamped to -90..90, so 120 becomes 90 and -135 becomes -90; yaw is passed
            // to both m_146922_ and m_5616_ without clamping.
            player.m_146926_(Math.max(-90.0F, Math.min(90.0F, pitch)));
        }
        // Only the rotation is taken from the packet; the rest of the movement is dropped.
        info.cancel();
    }
}
