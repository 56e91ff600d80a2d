// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer): only what is called.
// renderArmorPiece/setPartVisibility keep the names and descriptors MutationArmorMixin injects into; nothing is drawn.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;
    private final ModelManager modelManager;

    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel, ModelManager modelManager) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
        this.modelManager = modelManager;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        m_117118_(pose, buffers, entity, EquipmentSlot.CHEST, light, outerModel);
        m_117118_(pose, buffers, entity, EquipmentSlot.LEGS, light, innerModel);
        m_117118_(pose, buffers, entity, EquipmentSlot.FEET, light, outerModel);
        m_117118_(pose, buffers, entity, EquipmentSlot.HEAD, light, outerModel);
    }

    private void m_117118_(PoseStack pose, MultiBufferSource buffers, T entity, EquipmentSlot slot, int light, A model) {
        ItemStack stack = entity.m_6844_(slot);
        // This stub checks only that the stack is not empty, while the real layer also needs an
        // armor item for this slot before posing the model.
        if (stack.m_41619_()) return;
        m_117386_().m_102872_(model);
        m_117125_(model, slot);
    }

    protected void m_117125_(A model, EquipmentSlot slot) {
        model.m_8009_(false);
        switch (slot) {
            case HEAD -> {
                model.f_102808_.f_104207_ = true;
                model.f_102809_.f_104207_ = true;
            }
            case CHEST -> {
                model.f_102810_.f_104207_ = true;
                model.f_102811_.f_104207_ = true;
                model.f_102812_.f_104207_ = true;
            }
            case LEGS -> {
                model.f_102810_.f_104207_ = true;
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            case FEET -> {
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            default -> {
            }
        }
    }
}
