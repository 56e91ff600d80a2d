/*
 * Runs a legacy rewrite over the compound tag given to Palladium's PowerHandler.fromNBT before
 * that method reads any of it.
 */
package net.milator.mixin;

import net.minecraft.nbt.CompoundTag;
import net.milator.LegacyMigration;
import net.threetag.palladium.power.PowerHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PowerHandler.class, remap = false)
public abstract class LegacyPowerMixin {

    /**
     * Injected at HEAD, so the rewrite finishes before fromNBT's own body runs.
     */
    @Inject(method = "fromNBT", at = @At("HEAD"), remap = false)
    private void migrate(CompoundTag tag, CallbackInfo ci) {
        LegacyMigration.rewrite(tag);
    }
}
