// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.entity.EntityRenderer): only what is called. Draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
        this.font = context.m_174028_();
    }

    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
    }

    public Vec3 m_7860_(T entity, float partialTick) {
        return Vec3.f_82478_;
    }

    /**
     * This stub always returns false, while the real check can be true, for example for named
     * entities.
     */
    protected boolean m_6512_(T entity) {
        return false;
    }

    public abstract ResourceLocation m_5478_(T entity);

}
