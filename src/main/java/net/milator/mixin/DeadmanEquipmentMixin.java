/*
 * Redirects a player's equipment-slot reads and writes to the LivingEntity that DeadmanService
 * names as equipment host, so while a host exists the player reads and wears the host's gear. With
 * a null host, both methods run unchanged.
 */
package net.milator.mixin;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.milator.DeadmanService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Player.class, remap = false)
public abstract class DeadmanEquipmentMixin {
    /** While Deadman has an equipment host, the player's slots read and write the host's. */
    @Inject(method = {"getItemBySlot", "m_6844_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzHostArmor(EquipmentSlot slot, CallbackInfoReturnable<ItemStack> callback) {
        LivingEntity host = DeadmanService.equipmentHost((Player)(Object)this);
        // Returns whatever the host reports for the same slot, so any caller reading the player
        // sees the host's item instead.
        if (host != null) callback.setReturnValue(host.m_6844_(slot));
    }

    @Inject(method = {"setItemSlot", "m_8061_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzSetHostItem(EquipmentSlot slot, ItemStack stack, CallbackInfo callback) {
        LivingEntity host = DeadmanService.equipmentHost((Player)(Object)this);
        if (host != null) {
            // The write lands on the host alone; cancelling skips the normal write, so the
            // player's own stored item stays as it was until the host is gone.
            host.m_8061_(slot, stack);
            callback.cancel();
        }
    }
}
