/*
 * On the server thread, blocks most inbound play packets from a player that StarroService reports
 * as controlled. Movement packets are reduced to their look angles. Actions such as interacting,
 * using items, clicking containers and picking items are dropped. Chat commands are refused unless
 * they are on a short whitelist.
 */
package net.milator.mixin;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.LastSeenMessages;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.milator.StarroService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class StarroConnectionMixin {

    @Inject(method = {"handleMovePlayer", "m_7185_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void hiveMovement(ServerboundMovePlayerPacket packet, CallbackInfo callback) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        if (player.f_8924_.m_18695_() && StarroService.controlled(player)) {
            // Each angle is read with the player's current value passed in as the default.
            float yaw = packet.m_134131_(player.m_146908_());
            float pitch = packet.m_134142_(player.m_146909_());
            // Non-finite angles such as NaN are ignored rather than applied. Pitch is clamped to
            // the range -90 to 90, so a pitch of 120 becomes 90.
            if (Float.isFinite(yaw) && Float.isFinite(pitch)) {
                player.m_146922_(yaw);
                player.m_5616_(yaw);
                player.m_146926_(Math.max(-90.0f, Math.min(90.0f, pitch)));
            }
            // The packet is cancelled whether or not the angles were applied, so its position part
            // is never acted on while the player is controlled.
            callback.cancel();
        }
    }

    @Inject(method = {"handleInteract", "m_6946_", "handleUseItem", "m_5760_", "handleUseItemOn", "m_6371_",
                    "handlePlayerAction", "m_7502_", "handlePlayerCommand", "m_5681_", "handleContainerClick", "m_5914_",
                    "handleSetCreativeModeSlot", "m_5964_", "handleSetCarriedItem", "m_7798_",
                    "handleContainerButtonClick", "m_6557_", "handlePickItem", "m_7965_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void hiveActions(CallbackInfo callback) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        // Every listed handler takes this same route, and the packet is discarded silently with no
        // message to the player.
        if (player.f_8924_.m_18695_() && StarroService.controlled(player)) callback.cancel();
    }

    @Inject(method = {"performChatCommand", "m_246958_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void hiveCommands(ServerboundChatCommandPacket packet,
                              LastSeenMessages seen, CallbackInfo callback) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        // Only this handler lacks the server-thread guard, so the command decision is made at
        // whichever call reaches it first.
        if (!StarroService.controlled(player)) return;
        // Only the first word decides. For example, " msg someone hi " becomes "msg", which is
        // allowed, while "gamemode creative" yields "gamemode" and is refused.
        String command = packet.f_237922_().strip().split(" ", 2)[0];
        if (Set.of("starro", "msg", "tell", "w", "teammsg", "tm").contains(command)) return;
        // The player is told why before the command is dropped.
        player.m_5661_(Component.m_237113_("Break Starro's grip before issuing commands. /starro explains resistance."), true);
        callback.cancel();
    }
}
