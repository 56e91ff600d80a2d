/*
 * Filters incoming gameplay packets on the server for players under Deadman control or in a ghost
 * or phased state. Controlled players lose the movement, interaction, item, inventory, command and
 * hotbar handlers entirely. Ghost or phased players lose the interaction handlers and any
 * inventory click outside their own inventory screen. Hotbar selections are also copied onto the
 * inventory of whatever Player DeadmanService.host returns for the sender.
 */
package net.milator.mixin;

import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.milator.DeadmanGhost;
import net.milator.DeadmanService;
import net.milator.VisionService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class DeadmanInputMixin {
    /**
     * Cancels every listed handler whenever DeadmanService.controlled is true for the connection's
     * player; unlike the hooks below, this one has no thread condition.
     */
    @Inject(method = {
            "handleMovePlayer", "m_7185_", "handleInteract", "m_6946_",
            "handleUseItem", "m_5760_", "handleUseItemOn", "m_6371_",
            "handlePlayerAction", "m_7502_", "handleContainerClick", "m_5914_",
            "handleSetCreativeModeSlot", "m_5964_", "handlePlayerCommand", "m_5681_",
            "handleSetCarriedItem", "m_7798_" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzPossessedInput(CallbackInfo info) {
        if (DeadmanService.controlled(((ServerGamePacketListenerImpl) (Object) this).f_9743_)) info.cancel();
    }

    @Inject(method = {
            "handleInteract", "m_6946_", "handleUseItem", "m_5760_",
            "handleUseItemOn", "m_6371_", "handlePlayerAction", "m_7502_",
            "handleContainerButtonClick", "m_6557_", "handlePickItem", "m_7965_" }, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void skipzGhostCannotInteract(CallbackInfo info) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        // By precedence this reads as: return early if off the server thread, or if the player is
        // neither a ghost nor phased. A phased player who is not a ghost is therefore still
        // blocked.
        if (!player.f_8924_.m_18695_()
                || !DeadmanGhost.active(player) && !VisionService.phased(player)) return;
        player.f_36095_.m_150429_();
        info.cancel();
    }

    @Inject(method = { "handleContainerClick", "m_5914_" }, at = @At("HEAD"), cancellable = true,
            remap = false)
    private void skipzGhostInventory(ServerboundContainerClickPacket packet, CallbackInfo info) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        if (!player.f_8924_.m_18695_()
                || !DeadmanGhost.active(player) && !VisionService.phased(player)) return;
        // A click passes only if all four tests hold: the open container f_36096_ is f_36095_
        // itself, the packet's m_133959_ matches its f_38840_, the click type is not THROW, and
        // m_133962_ is not -999. For example, a THROW click in the player's own inventory fails
        // the third test and is cancelled.
        boolean normal = player.f_36096_ == player.f_36095_
                && packet.m_133959_() == player.f_36095_.f_38840_
                && packet.m_133966_() != ClickType.THROW && packet.m_133962_() != -999;
        if (normal) return;
        // Here m_150429_ is called on the open container f_36096_, which may differ from the
        // f_36095_ used by the other hooks.
        player.f_36096_.m_150429_();
        info.cancel();
    }

    @Inject(method = { "handleSetCreativeModeSlot", "m_5964_" }, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void skipzGhostCreativeInventory(ServerboundSetCreativeModeSlotPacket packet,
                                             CallbackInfo info) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
        if (!player.f_8924_.m_18695_()
                || !DeadmanGhost.active(player) && !VisionService.phased(player)
                || packet.m_134561_() >= 0) return;
        player.f_36095_.m_150429_();
        info.cancel();
    }

    @Inject(method = { "handleSetCarriedItem", "m_7798_" }, at = @At("HEAD"), remap = false)
    private void skipzHostHotbar(ServerboundSetCarriedItemPacket packet, CallbackInfo info) {
        // Only act once the packet has been handed to the server thread.
        if (!((ServerGamePacketListenerImpl) (Object) this).f_9743_.f_8924_.m_18695_()) return;
        // This hook is not cancellable, so the original handler still runs for the connection's
        // own player. It only mirrors the selection onto the host when host returns a Player.
        if (!(DeadmanService.host(((ServerGamePacketListenerImpl) (Object) this).f_9743_)
                instanceof Player player)) return;
        // Only indexes 0 to 8 are copied; a packet carrying 9 or -1 leaves the host's f_35977_
        // unchanged.
        if (packet.m_134498_() < 0 || packet.m_134498_() >= 9) return;
        player.m_150109_().f_35977_ = packet.m_134498_();
    }
}
