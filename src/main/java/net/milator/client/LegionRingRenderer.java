/*
 * Draws a worn ring item on a humanoid wearer's arm. It picks the arm from the slot index, moves
 * the pose into that arm part's space, rotates and offsets it toward the hand, then renders the
 * stack with the matching third-person hand display context; non-humanoid models get nothing
 * drawn.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public final class LegionRingRenderer implements ICurioRenderer {
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack,
            SlotContext slotContext, PoseStack matrixStack, RenderLayerParent<T, M> renderer,
            MultiBufferSource buffer, int light, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        M model = renderer.m_7200_();
        // Only humanoid models expose the arm parts needed to place the ring.
        if (!(model instanceof HumanoidModel<?> humanoid)) {
            return;
        }
        // Odd slots are worn on the left arm, even slots on the right.
        boolean left = slotContext.index() % 2 == 1;
        // The push keeps the arm transform from leaking into later renders; the pop at the end
        // undoes it.
        matrixStack.m_85836_();
        ModelPart arm = left ? humanoid.f_102812_ : humanoid.f_102811_;
        arm.m_104299_(matrixStack);
        // These two rotations and the offset below line the item up as held-item rendering
        // expects.
        matrixStack.m_252781_(Axis.f_252529_.m_252977_(-90));
        matrixStack.m_252781_(Axis.f_252436_.m_252977_(180));
        // Offsets 1/16 sideways, mirrored by side, then .125 and -.625 along the rotated axes.
        matrixStack.m_85837_((left ? -1 : 1) / 16.0, 0.125, -0.625);
        // The left flag and hand-specific context mirror the item for the left arm; the entity id
        // serves as the render seed.
        Minecraft.m_91087_().m_91291_().m_269491_(slotContext.entity(), stack,
                left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                left, matrixStack, buffer, slotContext.entity().m_9236_(), light,
                OverlayTexture.f_118083_, slotContext.entity().m_19879_());
        matrixStack.m_85849_();
    }
}
