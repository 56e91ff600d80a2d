/*
 * Skips the AI step of server-side mobs that StarroService reports as controlled.
 */
package net.milator.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.milator.StarroService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LivingEntity.class, remap = false)
public abstract class StarroLivingMixin {

    @Inject(method = {"aiStep", "m_8107_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void hiveIntent(CallbackInfo callback) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // Only Mob instances are affected, so players and other living entities that are not mobs
        // keep stepping. The side check leaves client copies running.
        if (entity instanceof Mob && !entity.m_9236_().f_46443_ && StarroService.controlled(entity)) callback.cancel();
    }
}
