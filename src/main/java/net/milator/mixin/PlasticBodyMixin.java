/*
 * Changes a player's body for PlasticService. It can allow elytra gliding without an elytra, swap
 * the hitbox for a preset size, and override eye height. A mode of 0 keeps vanilla dimensions, and
 * any other mode selects preset dimensions.
 */
package net.milator.mixin;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.milator.PlasticService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Player.class, remap = false)
public abstract class PlasticBodyMixin {

    @Redirect(method = {"tryToStartFallFlying", "m_36319_"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;canElytraFly(Lnet/minecraft/world/entity/LivingEntity;)Z"), remap = false)
    private boolean plasticWings(ItemStack stack, LivingEntity entity) {
        // An entity for which elytraBody is true may start gliding whatever stack is checked. The
        // short-circuit skips the stack's own canElytraFly test in that case.
        return PlasticService.elytraBody(entity) || stack.canElytraFly(entity);
    }

    @Inject(method = {"getDimensions", "m_6972_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void plasticSize(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        Player player = (Player) (Object) this;
        int mode = PlasticService.mode(player);
        // Any nonzero mode replaces vanilla dimensions for every pose, because the pose argument
        // is not consulted.
        if (mode != 0) cir.setReturnValue(PlasticService.dimensions(mode));
    }

    @Inject(method = {"getStandingEyeHeight", "m_6431_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void plasticEyes(Pose pose, EntityDimensions dimensions, CallbackInfoReturnable<Float> cir) {
        Player player = (Player) (Object) this;
        float eye = PlasticService.eyeHeight(player);
        // The service's eye height wins when a mode is active or when it is below 1.6. In mode 0,
        // 1.5 still applies, while 1.7 leaves the vanilla value.
        if (PlasticService.mode(player) != 0 || eye < 1.6f) cir.setReturnValue(eye);
    }
}
