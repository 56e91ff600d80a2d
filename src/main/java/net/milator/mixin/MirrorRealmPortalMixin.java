/*
 * Restricts which portals a player inside the mirror realm may use to leave it. The portal class
 * is targeted by name under @Pseudo, so the game still loads when that class is absent.
 */
package net.milator.mixin;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.milator.MirrorCompat;
import net.milator.MirrorRealmService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.portal.Portal", remap = false)
public abstract class MirrorRealmPortalMixin {
    @Inject(method = "canTeleportEntity", at = @At("HEAD"), cancellable = true, remap = false)
    private void mirrorOnlyExit(Entity entity, CallbackInfoReturnable<Boolean> result) {
        Entity portal = (Entity) (Object) this;
        ResourceKey destination = MirrorCompat.destination(portal);
        // Nothing changes in these cases: non-players, players outside the realm, portals with no
        // resolvable destination, and portals leading back into the realm. Only exits out of the
        // realm are checked.
        if (!(entity instanceof Player) || !MirrorRealmService.inside(entity) || destination == null || destination.equals(MirrorRealmService.REALM)) return;
        // A ServerPlayer needs MirrorRealmService.validReturn to pass. Any other Player instead
        // needs realmExitTag on the portal.
        if (entity instanceof ServerPlayer player) {
            if (!MirrorRealmService.validReturn(portal, player)) result.setReturnValue(false);
        } else if (!MirrorCompat.realmExitTag(portal)) result.setReturnValue(false);
    }
}
