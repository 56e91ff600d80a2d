/*
 * Overrides unlock checks and key input for powers reached through RogueService borrowing. A
 * RoguePowerHolder answers its abilities' unlocks directly. When f_46443_ is true and the owner
 * borrows the power, the unlock is asked of RogueClient instead. Key events for a borrowed power
 * pass only when RogueService.safeMove accepts the ability.
 */
package net.milator.mixin;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.milator.PalladiumAbilityContext;
import net.milator.RoguePowerHolder;
import net.milator.RogueService;
import net.milator.client.RogueClient;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbilityInstance.class, remap = false)
public abstract class RogueAbilityMixin {
    @Inject(method = "evaluateConditions", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void echoUnlocks(List<Condition> conditions, @Coerce Object ctx, CallbackInfoReturnable<Boolean> result) {
        var entity = PalladiumAbilityContext.owner(ctx, (AbilityInstance) (Object) this);
        if (entity == null) return;
        var ability = (AbilityInstance) (Object) this;
        // Both branches act only on the configuration's unlocking list, compared by reference; any
        // other list evaluates normally.
        if (ability.getHolder() instanceof RoguePowerHolder rogue && conditions == ability.getConfiguration().getUnlockingConditions()) result.setReturnValue(rogue.unlocked(ability.id));
        else if (entity.m_9236_().f_46443_ && RogueService.borrows(entity, ability.getHolder().getPower().getId()) && conditions == ability.getConfiguration().getUnlockingConditions()) DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> result.setReturnValue(RogueClient.unlocked(entity, ability.getHolder().getPower().getId(), ability.id)));
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true, remap = false)
    private void echoRestrictions(LivingEntity entity, boolean pressed, CallbackInfo callback) {
        var ability = (AbilityInstance) (Object) this;
        // Any ability of a borrowed power is blocked unless safeMove accepts its power id and
        // ability id. This applies to presses and releases alike.
        if (RogueService.borrows(entity, ability.getHolder().getPower().getId()) && !RogueService.safeMove(ability.getHolder().getPower().getId(), ability.id)) callback.cancel();
    }
}
