/*
 * Skips the ender dragon's per-tick AI step on the server while StarroService reports it as
 * controlled. On the client the step runs as usual.
 */
package net.milator.mixin;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.milator.StarroService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EnderDragon.class, remap = false)
public abstract class StarroDragonMixin {

    @Inject(method = {"aiStep", "m_8107_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void hiveDragon(CallbackInfo callback) {
        EnderDragon dragon = (EnderDragon) (Object) this;
        // Cancelling at the head skips the whole step for that tick, so none of the dragon's own
        // step logic runs.
        if (!dragon.m_9236_().f_46443_ && StarroService.controlled(dragon)) callback.cancel();
    }
}
