/*
 * Hooks the named teleportation manager, optional under @Pseudo, so its transfers go through
 * MirrorRealmService. Portal crossings reported from the client are bracketed by beginPortal and
 * endPortal. API teleports record the destination and may be denied. The lower-level dimension
 * change is checked against its target level alone.
 */
package net.milator.mixin;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.milator.MirrorRealmService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.teleportation.ServerTeleportationManager", remap = false)
public abstract class MirrorRealmTransferMixin {
    @Inject(method = "onPlayerTeleportedInClient", at = @At("HEAD"), cancellable = true, remap = false)
    private void mirrorPortalStart(ServerPlayer player, ResourceKey<Level> destination, Vec3 pos, UUID portal, CallbackInfo callback) {
        // When beginPortal returns false, the whole crossing is dropped before the manager acts on
        // it.
        if (!MirrorRealmService.beginPortal(player, destination, portal)) callback.cancel();
    }

    @Inject(method = "onPlayerTeleportedInClient", at = @At("RETURN"), remap = false)
    private void mirrorPortalEnd(ServerPlayer player, ResourceKey<Level> destination, Vec3 pos, UUID portal, CallbackInfo callback) {
        // Pairs with the beginPortal call at the head, and runs on each normal return of the
        // handler.
        MirrorRealmService.endPortal(player);
    }

    @Inject(method = {"teleportPlayer", "forceTeleportPlayer"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void mirrorApiTransfer(ServerPlayer player, ResourceKey<Level> destination, Vec3 pos, CallbackInfo callback) {
        MirrorRealmService.rememberBed(player, destination);
        // As in the player hooks, the destination is remembered before deny decides.
        if (MirrorRealmService.deny(player, destination)) callback.cancel();
    }

    @Inject(method = "changePlayerDimension", at = @At("HEAD"), cancellable = true, remap = false)
    private void mirrorPrivateTransfer(ServerPlayer player, ServerLevel from, ServerLevel to, Vec3 pos, CallbackInfo callback) {
        // Unlike the other hooks, this one calls no rememberBed. It only checks deny against the
        // key of the target level.
        if (MirrorRealmService.deny(player, to.m_46472_())) callback.cancel();
    }
}
