// Stand-in for Minecraft 1.20.1 (net.minecraft.client.model.AgeableListModel): only what is called.
// The head fields and headParts() carry the names StarroHeadMixin's @Accessor/@Invoker use.
package net.minecraft.client.model;

import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
    private final boolean scaleHead;
    private final float babyYHeadOffset;
    private final float babyZHeadOffset;
    private final float babyHeadScale;
    private final float babyBodyScale;
    private final float bodyYOffset;

    protected AgeableListModel(boolean scaleHead, float babyYHeadOffset, float babyZHeadOffset) {
        this(scaleHead, babyYHeadOffset, babyZHeadOffset, 2.0F, 2.0F, 24.0F);
    }

    protected AgeableListModel(boolean scaleHead, float babyYHeadOffset, float babyZHeadOffset, float babyHeadScale, float babyBodyScale, float bodyYOffset) {
        this(RenderType::m_110458_, scaleHead, babyYHeadOffset, babyZHeadOffset, babyHeadScale, babyBodyScale, bodyYOffset);
    }

    protected AgeableListModel(Function<ResourceLocation, RenderType> renderType, boolean scaleHead, float babyYHeadOffset, float babyZHeadOffset, float babyHeadScale, float babyBodyScale, float bodyYOffset) {
        super(renderType);
        this.scaleHead = scaleHead;
        this.babyYHeadOffset = babyYHeadOffset;
        this.babyZHeadOffset = babyZHeadOffset;
        this.babyHeadScale = babyHeadScale;
        this.babyBodyScale = babyBodyScale;
        this.bodyYOffset = bodyYOffset;
    }

    protected AgeableListModel() {
        this(false, 5.0F, 2.0F);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        if (f_102610_) {
            pose.m_85836_();
            if (scaleHead) {
                float scale = 1.5F / babyHeadScale;
                pose.m_85841_(scale, scale, scale);
            }
            pose.m_252880_(0.0F, babyYHeadOffset / 16.0F, babyZHeadOffset / 16.0F);
            for (ModelPart part : m_5607_()) part.m_104306_(pose, consumer, light, overlay, r, g, b, a);
            pose.m_85849_();
            pose.m_85836_();
            float scale = 1.0F / babyBodyScale;
            pose.m_85841_(scale, scale, scale);
            pose.m_252880_(0.0F, bodyYOffset / 16.0F, 0.0F);
            for (ModelPart part : m_5608_()) part.m_104306_(pose, consumer, light, overlay, r, g, b, a);
            pose.m_85849_();
        } else {
            for (ModelPart part : m_5607_()) part.m_104306_(pose, consumer, light, overlay, r, g, b, a);
            for (ModelPart part : m_5608_()) part.m_104306_(pose, consumer, light, overlay, r, g, b, a);
        }
    }

    protected abstract Iterable<ModelPart> m_5607_();

    protected abstract Iterable<ModelPart> m_5608_();

    protected Iterable<ModelPart> headParts() {
        return m_5607_();
    }
}
