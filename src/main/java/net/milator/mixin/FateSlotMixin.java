/*
 * Stops a player from taking their head-slot item out of any inventory slot while
 * FateService.locked is true for them.
 */
package net.milator.mixin;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.milator.FateService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Slot.class, remap = false)
public abstract class FateSlotMixin {
    @Inject(method = { "mayPickup", "m_8010_" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void bound(Player player, CallbackInfoReturnable<Boolean> result) {
        // The comparison is ==, so it matches only the very object that m_6844_ returns for
        // EquipmentSlot.HEAD; FateService.locked is asked only after that match.
        if (((Slot) (Object) this).m_7993_() == player.m_6844_(EquipmentSlot.HEAD)
                && FateService.locked(player)) result.setReturnValue(false);
    }
}
