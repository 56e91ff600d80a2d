/*
 * Rewrites the cooldown length passed into a Palladium ability's startCooldown. Only abilities
 * with a STATIC cooldown type have the value replaced by MutationService.cooldown for that entity.
 * Other types keep the original length.
 */
package net.milator.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.milator.MutationService;
import net.threetag.palladium.condition.CooldownType;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = AbilityInstance.class, remap = false)
public abstract class MutationCooldownMixin {

    @ModifyVariable(method = "startCooldown", at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private int skipzMutationCooldown(int cooldown, LivingEntity entity, int cooldownTicks) {
        AbilityInstance ability = ((AbilityInstance) (Object) this);
        // The cast drops any fraction the service returns, so 39.9 becomes 39.
        return ability.getConfiguration().getCooldownType() == CooldownType.STATIC ? (int) MutationService.cooldown(entity, cooldown) : cooldown;
    }
}
