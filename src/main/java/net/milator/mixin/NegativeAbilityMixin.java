/*
 * Locks a player onto one power while VisionService.phased or NegativeManService.projecting is
 * true. Other powers' condition checks return false, and their key events are dropped. The
 * unlocking-condition list is never overridden here, so unlocks stay as evaluated. Only the
 * projecting lock spares owners who borrow its power through RogueService.
 */
package net.milator.mixin;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.milator.NegativeManService;
import net.milator.PalladiumAbilityContext;
import net.milator.RogueService;
import net.milator.VisionService;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbilityInstance.class, remap = false)
public abstract class NegativeAbilityMixin {
    @Inject(method = "evaluateConditions", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void negativeNoOtherPowers(List<Condition> conditions, @Coerce Object ctx, CallbackInfoReturnable<Boolean> result) {
        var entity = PalladiumAbilityContext.owner(ctx, (AbilityInstance) (Object) this);
        if (entity == null) return;
        var ability = (AbilityInstance) (Object) this;
        // Phasing blocks everything except the Vision power itself. It returns early, so the
        // projecting check below is not reached.
        if (entity instanceof Player player && VisionService.phased(player) && !ability.getHolder().getPower().getId().equals(VisionService.POWER) && conditions != ability.getConfiguration().getUnlockingConditions()) {
            result.setReturnValue(false);
            return;
        }
        // A projecting player keeps the NegativeManService power, and an owner borrowing that
        // power through RogueService is exempt. For example, any other power of a projecting
        // player evaluates its enabling conditions as false.
        if (entity instanceof Player player && NegativeManService.projecting(player) && !RogueService.borrows(player, NegativeManService.POWER) && !ability.getHolder().getPower().getId().equals(NegativeManService.POWER) && conditions != ability.getConfiguration().getUnlockingConditions()) result.setReturnValue(false);
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true, remap = false)
    private void negativeNoOtherKeys(LivingEntity entity, boolean pressed, CallbackInfo callback) {
        // The phased lock drops only presses, so releases still arrive. The projecting lock below
        // drops presses and releases alike.
        if (pressed && entity instanceof Player player && VisionService.phased(player) && !((AbilityInstance) (Object) this).getHolder().getPower().getId().equals(VisionService.POWER)) {
            callback.cancel();
            return;
        }
        if (entity instanceof Player player && NegativeManService.projecting(player) && !RogueService.borrows(player, NegativeManService.POWER) && !((AbilityInstance) (Object) this).getHolder().getPower().getId().equals(NegativeManService.POWER)) callback.cancel();
    }
}
