/*
 * While CyborgService reports autopilot for a player, cancels six of that player's packet handlers
 * at their head: movement, interaction, both item uses, player actions and player commands.
 */
package net.milator.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.milator.CyborgService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class CyborgConnectionMixin {
    /** Drop the player's own control packets while Cyborg autopilot drives them. */
    @Inject(method = {"handleMovePlayer", "m_7185_", "handleInteract", "m_6946_",
            "handleUseItem", "m_5760_", "handleUseItemOn", "m_6371_", "handlePlayerAction", "m_7502_",
            "handlePlayerCommand", "m_5681_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void rogueControls(CallbackInfo callback) {
        ServerPlayer player = ((ServerGamePacketListenerImpl)(Object)this).f_9743_;
        // A single handler serves all six methods because it takes only the CallbackInfo; the
        // check runs only when the player's f_8924_.m_18695_() test passes.
        if (player.f_8924_.m_18695_() && CyborgService.autopilot(player)) callback.cancel();
    }
}
