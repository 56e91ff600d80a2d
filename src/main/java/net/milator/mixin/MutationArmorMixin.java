/*
 * Lets the mutation, Doom and tech-jacket features hide armor model parts per wearer. The wearer
 * is captured at the start of renderArmorPiece, read when setPartVisibility finishes inside that
 * call, and cleared when renderArmorPiece returns. This way the three hiders know whose armor is
 * being drawn.
 */
package net.milator.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.milator.client.DoomClient;
import net.milator.client.MutationClient;
import net.milator.client.TechJacketClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HumanoidArmorLayer.class, remap = false)
public abstract class MutationArmorMixin {
    /**
     * Holds the wearer only between the two renderArmorPiece hooks on this layer instance; it is
     * null at any other time.
     */
    @Unique private LivingEntity skipzMutationWearer;

    @Inject(method = {"renderArmorPiece", "m_117118_"}, at = @At("HEAD"), remap = false)
    private void skipzWearer(PoseStack pose, MultiBufferSource buffer, LivingEntity entity, EquipmentSlot slot, int light, HumanoidModel<?> model, CallbackInfo callback) { skipzMutationWearer = entity; }

    /**
     * TAIL runs after the original method has set part visibility, so the hiders' changes win. A
     * setPartVisibility call made outside renderArmorPiece passes null as the wearer to all three.
     */
    @Inject(method = {"setPartVisibility", "m_117125_"}, at = @At("TAIL"), remap = false)
    private void skipzLimb(HumanoidModel<?> model, EquipmentSlot slot, CallbackInfo callback) {
        MutationClient.hideArmor(skipzMutationWearer, model);
        DoomClient.hideArmor(skipzMutationWearer, model, slot);
        TechJacketClient.hideArmor(skipzMutationWearer, model, slot);
    }

    @Inject(method = {"renderArmorPiece", "m_117118_"}, at = @At("RETURN"), remap = false)
    private void skipzDone(PoseStack pose, MultiBufferSource buffer, LivingEntity entity, EquipmentSlot slot, int light, HumanoidModel<?> model, CallbackInfo callback) { skipzMutationWearer = null; }
}
