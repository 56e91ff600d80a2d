/*
 * Cuts off a player's server-side control while ManchesterService marks them. Movement packets
 * from a locked player are swallowed, though a finite look direction in them is still applied.
 * Interaction, item-use, action and command packets from a victim are dropped. Both handlers act
 * only when the player's server passes its m_18695_ check, and both cancel the vanilla handler at
 * HEAD.
 */
package net.milator.mixin;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.milator.ManchesterService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class ManchesterConnectionMixin {

    /**
     * Each handler is listed under two names so the injection can match either one.
     */
    @Inject(method = {"handleMovePlayer", "m_7185_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void mentalMovement(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        if (!player.f_8924_.m_18695_() || !ManchesterService.locked(player)) return;
        // The packet's position is never applied. Only a rotation that passes the m_179684_ check
        // is copied, and each angle defaults to the player's current one.
        if (packet.m_179684_()) {
            float yaw = packet.m_134131_(player.m_146908_());
            float pitch = packet.m_134142_(player.m_146909_());
            // Non-finite angles are discarded. Pitch is clamped to -90..90, so 120 becomes 90.
            if (Float.isFinite(yaw) && Float.isFinite(pitch)) {
                player.m_146922_(yaw);
                player.m_5616_(yaw);
                player.m_146926_(Math.max(-90f, Math.min(90f, pitch)));
            }
        }
        // Cancelling even after a rotation is applied means the vanilla handler never moves a
        // locked player.
        ci.cancel();
    }

    @Inject(method = {"handleInteract", "m_6946_", "handleUseItem", "m_5760_", "handleUseItemOn", "m_6371_", "handlePlayerAction", "m_7502_", "handlePlayerCommand", "m_5681_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void mentalActions(CallbackInfo ci) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        if (player.f_8924_.m_18695_() && ManchesterService.victim(player)) {
            player.f_36095_.m_150429_();
            ci.cancel();
        }
    }
}
