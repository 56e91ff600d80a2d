// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.entity.LivingEntityRenderer): only what is called.
// render() poses the model and runs its layers the vanilla way (without limb swing or death animation); nothing is drawn.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        float bob = entity.f_19797_ + partialTick;
        m_7523_(entity, pose, bob, yaw, partialTick);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, pose, partialTick);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        f_115290_.m_6839_(entity, 0.0F, 0.0F, partialTick);
        // Head yaw and pitch are always zero here, so the head never turns as it does in the real
        // renderer.
        f_115290_.m_6973_(entity, 0.0F, 0.0F, bob, 0.0F, 0.0F);
        RenderType type = m_7225_(entity, true, false, false);
        if (type != null) {
            f_115290_.m_7695_(pose, buffers.m_6299_(type), light, m_115338_(entity, m_6931_(entity, partialTick)), 1.0F, 1.0F, 1.0F, 1.0F);
        }
        for (RenderLayer<T, M> layer : f_115291_) layer.m_6494_(pose, buffers, light, entity, 0.0F, 0.0F, partialTick, bob, 0.0F, 0.0F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /**
     * This stub ignores glowing, while the real method returns an outline type for a hidden body
     * that glows.
     */
    protected RenderType m_7225_(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        if (translucent) return RenderType.m_110473_(m_5478_(entity));
        return bodyVisible ? f_115290_.m_103119_(m_5478_(entity)) : null;
    }

    public static int m_115338_(LivingEntity entity, float whiteOverlay) {
        // This stub always packs the not-hurt overlay, while the real method checks hurt and death
        // time.
        return OverlayTexture.m_118093_(OverlayTexture.m_118088_(whiteOverlay), OverlayTexture.m_118096_(false));
    }

    protected void m_7523_(T entity, PoseStack pose, float bob, float bodyYaw, float partialTick) {
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
    }

    protected float m_6931_(T entity, float partialTick) {
        return 0.0F;
    }

    protected void m_7546_(T entity, PoseStack pose, float partialTick) {
    }

    @Override
    protected boolean m_6512_(T entity) {
        return false;
    }
}
