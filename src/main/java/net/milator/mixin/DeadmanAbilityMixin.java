/*
 * Adds owner-side locks to Palladium abilities. Condition checks are forced to false while
 * CompressService has captured the owner or Dampening blocks the power. Key input is dropped for
 * captured, statue, controlled or ghost states. Abilities held by a BorrowedPowerHolder take their
 * unlock answer from that holder instead of from the configured unlocking conditions.
 */
package net.milator.mixin;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.milator.BorrowedPowerHolder;
import net.milator.CompressService;
import net.milator.Dampening;
import net.milator.DeadmanGhost;
import net.milator.DeadmanService;
import net.milator.PalladiumAbilityContext;
import net.milator.RogueService;
import net.milator.StatueService;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbilityInstance.class, remap = false)
public abstract class DeadmanAbilityMixin {
    @Inject(method = "evaluateConditions", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void skipzBorrowedUnlocks(List<Condition> conditions, @Coerce Object ctx, CallbackInfoReturnable<Boolean> result) {
        var entity = PalladiumAbilityContext.owner(ctx, (AbilityInstance) (Object) this);
        // If no owner can be resolved, the original evaluation runs unchanged.
        if (entity == null) return;
        var ability = (AbilityInstance) (Object) this;
        // Unlocking lists are recognised by reference, so only the configuration's own list object
        // counts. A captured or dampened owner checking any other list gets false. For example, a
        // dampened power's enabling conditions return false, while its unlocking conditions fall
        // through.
        if (!(CompressService.captured(entity) || Dampening.blocked(entity, ability.getHolder().getPower().getId())) ||
                conditions == ability.getConfiguration().getUnlockingConditions()) {
            // A borrowed holder answers unlocks itself. In every other case this branch returns
            // and lets Palladium evaluate.
            if (ability.getHolder() instanceof BorrowedPowerHolder borrowed && conditions == ability.getConfiguration().getUnlockingConditions())
                result.setReturnValue(borrowed.unlocked(ability.id));
            return;
        }
        result.setReturnValue(false);
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzHostCannotAct(LivingEntity entity, boolean pressed, CallbackInfo callback) {
        // && binds tighter than ||, so each line is one independent reason to drop the key event.
        // The Dampening check applies only to presses, so releases still reach a dampened ability.
        // The statue and ghost checks spare the power they belong to, and they also spare owners
        // who borrow that power through RogueService.
        if ((pressed && Dampening.blocked(entity, ((AbilityInstance) (Object) this).getHolder().getPower().getId())) ||
                CompressService.captured(entity) ||
                StatueService.active(entity) && !RogueService.borrows(entity, StatueService.POWER) && !((AbilityInstance) (Object) this).getHolder().getPower().getId().equals(StatueService.POWER) ||
                DeadmanService.controlled(entity) ||
                entity instanceof Player player && (DeadmanGhost.active(player) && !RogueService.borrows(player, DeadmanService.POWER) && ((AbilityInstance) (Object) this).getHolder() != DeadmanService.holder(player))) callback.cancel();
    }
}
