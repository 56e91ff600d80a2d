/*
 * Draws the Ultron construct entity with the shared UltronRig model and the ALLOY texture, and
 * adds a glow pass whose alpha depends on the entity's state. For kind 1, when awake, booted and
 * with m_20096_ false, it also attaches flight trails at both legs. Kind 1 is drawn at reduced
 * scale.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.milator.UltronConstruct;

public final class UltronRenderer extends MobRenderer<UltronConstruct, UltronRig> {
    public UltronRenderer(EntityRendererProvider.Context context) {
        // 0.4F is the shadow radius handed to MobRenderer.
        super(context, new UltronRig(false), 0.4F);

        m_115326_(new RenderLayer<UltronConstruct, UltronRig>(this) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource source, int light, UltronConstruct entity,
                               float swing, float swingAmount, float partialTick, float bob, float yaw, float pitch) {
                // Sleeping takes priority over kind: a sleeping construct glows at 0.15 whatever
                // its kind, kind 2 glows at 0.4, and any other kind at 0.8.
                float glow = entity.sleeping() ? 0.15F : entity.kind() == 2 ? 0.4F : 0.8F;
                m_117386_().m_7695_(pose, source.m_6299_(RenderType.m_110488_(UltronClient.GLOW)),
                        15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, glow);
                // Trails are drawn only for kind 1 when it is awake, boot() is 0 and m_20096_ is
                // false.
                if (entity.kind() != 1 || entity.sleeping() || entity.boot() != 0 || entity.m_20096_()) return;
                UltronRig model = (UltronRig) m_117386_();
                // Pushing and popping the pose keeps the root transform applied for the feet from
                // leaking into later layers.
                pose.m_85836_();
                model.root.m_104299_(pose);
                for (ModelPart leg : new ModelPart[]{model.leftLeg, model.rightLeg}) {
                    FlightVisuals.foot(leg, pose, source.m_6299_(YakaTrailRenderType.LINE), 1, bob,
                            entity.thrust(partialTick));
                }
                pose.m_85849_();
            }
        });
    }

    @Override
    public ResourceLocation m_5478_(UltronConstruct entity) {
        return UltronClient.ALLOY;
    }

    @Override
    protected void m_7546_(UltronConstruct entity, PoseStack pose, float partialTick) {
        // Kind 1 is scaled to 0.8; all other kinds keep full size.
        if (entity.kind() == 1) pose.m_85841_(0.8F, 0.8F, 0.8F);
    }
}
