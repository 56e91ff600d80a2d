// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.entity.ItemRenderer): only what is called. Draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private final ModelManager modelManager;

    public ItemRenderer(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    /** No item models are baked in the stand-in, so every stack gets the missing model. */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // The stack, level, entity and seed are all ignored here, so no per-item model or override
        // resolution happens, unlike the game.
        return modelManager.m_119409_();
    }

    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers, int light, int overlay, BakedModel model) {
    }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) {
    }

    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
    }
}
