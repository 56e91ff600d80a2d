/*
 * Draws a flying or settled clay mass entity. A settled mass uses the "chunk" prop, pulses gently
 * and sits at a fixed angle. A flying mass uses the "fingers" prop, is drawn at a constant squash
 * and keeps turning. Both are drawn with ClayModel's wet texture.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.milator.ClayMassEntity;

public final class ClayMassRenderer extends EntityRenderer<ClayMassEntity> {

    public ClayMassRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.3f;
    }

    @Override
    public ResourceLocation m_5478_(ClayMassEntity entity) {
        return ClayModel.TEXTURE;
    }

    @Override
    public void m_7392_(ClayMassEntity entity, float yaw, float tickDelta, PoseStack poseStack, MultiBufferSource buffers, int light) {
        poseStack.m_85836_();
        // Settled masses pulse slowly; flying ones are drawn slightly squashed
        float scale = entity.settled() ? 1.0f + (float) Math.sin((entity.f_19797_ + tickDelta) * 0.13) * 0.035f : 0.85f;
        // The x and z factors are the reciprocal of scale, so widening shrinks as height grows;
        // the negative y factor mirrors the prop vertically. A flying mass at 0.85 gets x and z
        // factors of about 1.18. A settled mass swings between 0.965 and 1.035.
        poseStack.m_85841_(1.0f / scale, -scale, 1.0f / scale);
        // A settled mass takes a fixed angle of m_19879_() times 37, so it stays still. A flying
        // mass turns 9 per tick, smoothed between ticks by tickDelta.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.settled() ? entity.m_19879_() * 37 : (entity.f_19797_ + tickDelta) * 9.0f));
        ClayProps.part(entity.settled() ? "chunk" : "fingers").m_104301_(poseStack, buffers.m_6299_(RenderType.m_110458_(ClayModel.TEXTURE)), light, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }
}
