/*
 * Routes key presses of one Palladium ability to FlashtimeService and cancels the ability's own
 * handling when that service claims the press.
 */
package net.milator.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.milator.FlashtimeService;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbilityInstance.class, remap = false)
public abstract class FlashtimeKeyMixin {
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzTimeDial(LivingEntity entity, boolean pressed, CallbackInfo info) {
        AbilityInstance ability = (AbilityInstance) (Object) this;
        // All four tests are joined by &&, so abilityKey is called only for a server player
        // pressing the ability with id bubble under the power FlashtimeService.POWER. A true
        // result cancels keyPressed and false lets it run; any other ability never reaches
        // abilityKey.
        if (entity instanceof ServerPlayer player && (
                ability.id.equals("bubble")
                        && ability.getHolder().getPower().getId().equals(FlashtimeService.POWER)
                        && FlashtimeService.abilityKey(player, pressed))) info.cancel();
    }
}
