/*
 * Replaces a player's hitbox and standing eye height with values from ClayfaceService, letting the
 * normal computation run whenever the service returns null.
 */
package net.milator.mixin;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.milator.ClayfaceService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Player.class, remap = false)
public abstract class ClayfaceBodyMixin {
    /** Use Clayface's hitbox for the player whenever the service supplies one. */
    @Inject(method = {"getDimensions", "m_6972_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void claySize(Pose pose, CallbackInfoReturnable<EntityDimensions> callback) {
        // The pose argument is ignored, so one set of dimensions applies to every pose.
        EntityDimensions dimensions = ClayfaceService.dimensions((Player)(Object)this);
        if (dimensions != null) callback.setReturnValue(dimensions);
    }

    @Inject(method = {"getStandingEyeHeight", "m_6431_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void clayEyes(Pose pose, EntityDimensions dimensions, CallbackInfoReturnable<Float> callback) {
        // A null Float means no override; any non-null value replaces the eye height regardless of
        // pose.
        Float eyes = ClayfaceService.eyes((Player)(Object)this);
        if (eyes != null) callback.setReturnValue(eyes);
    }
}
