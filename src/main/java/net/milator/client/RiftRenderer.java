/*
 * Draws a rift entity as a textured panel 2 wide and 3 tall on its origin, plus a reverse-wound
 * copy 0.005 along z, with m_5478_ choosing the image from mode(). For every mode but 3, 40
 * glowing quads ring an ellipse inscribed in the panel and ripple over time. Every vertex goes
 * through face, under the pose set up at the start of the method.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.milator.RiftEntity;

public class RiftRenderer extends EntityRenderer<RiftEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("sbs", "textures/entity/rift.png");
    private static final ResourceLocation NOVA_TEXTURE = new ResourceLocation("sbs", "textures/entity/nova_gate.png");

    public RiftRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(RiftEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        // pulse swings between 0.985 and 1.015, one cycle about every 52.4 ticks (2π / 0.12). It
        // scales only x and y, between offsets of +1.5 and -1.5 on y, which is the panel's
        // mid-height.
        float pulse = 1.0F + (float) Math.sin((entity.f_19797_ + partialTick) * 0.12) * 0.015F;
        poseStack.m_85837_(0.0, 1.5, 0.0);
        poseStack.m_85841_(pulse, pulse, 1.0F);
        poseStack.m_85837_(0.0, -1.5, 0.0);
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_234338_(m_5478_(entity)));
        float r = 1.0F;
        float g = 1.0F;
        float b = 1.0F;
        float vTop = 0.0F;
        float vBottom = 1.0F;
        // Corners run anticlockwise seen from +z, and v is 1 at the bottom and 0 at the top, so
        // the image stands upright over the full panel.
        face(consumer, poseStack, -1.0F, 0.0F, 0.0F, 0.0F, vBottom, r, g, b);
        face(consumer, poseStack, 1.0F, 0.0F, 0.0F, 1.0F, vBottom, r, g, b);
        face(consumer, poseStack, 1.0F, 3.0F, 0.0F, 1.0F, vTop, r, g, b);
        face(consumer, poseStack, -1.0F, 3.0F, 0.0F, 0.0F, vTop, r, g, b);
        // These are the same corners in reverse order, so this copy winds the other way.
        face(consumer, poseStack, -1.0F, 3.0F, 0.005F, 0.0F, vTop, r, g, b);
        face(consumer, poseStack, 1.0F, 3.0F, 0.005F, 1.0F, vTop, r, g, b);
        face(consumer, poseStack, 1.0F, 0.0F, 0.005F, 1.0F, vBottom, r, g, b);
        face(consumer, poseStack, -1.0F, 0.0F, 0.005F, 0.0F, vBottom, r, g, b);
        if (entity.mode() != 3) {
            VertexConsumer light = buffers.m_6299_(RenderType.m_234338_(new ResourceLocation("sbs", "textures/entity/rift_light.png")));
            float age = entity.f_19797_ + partialTick;
            // appear grows from 0 to 1 over the first 8 ticks, for example 0.5 at age 4, so the
            // band widens from nothing.
            float appear = Math.min(1.0F, age / 8.0F);
            for (int i = 0; i < 40; i++) {
                // 40 segments of π/20 cover a full turn on an ellipse of half-width 1 and
                // half-height 1.5 centred at y 1.5, which touches all four panel edges.
                double a1 = i * Math.PI / 20.0;
                double a2 = (i + 1) * Math.PI / 20.0;
                float wave = 0.045F + 0.025F * (float) Math.sin(age * 0.3 + i * 1.7);
                float x1 = (float) Math.cos(a1);
                float y1 = 1.5F + (float) Math.sin(a1) * 1.5F;
                float x2 = (float) Math.cos(a2);
                float y2 = 1.5F + (float) Math.sin(a2) * 1.5F;
                // hue is passed as the green channel, next to red 1 and blue 0.12. It is 0.72 in
                // mode 1 and otherwise moves between 0.3 and 0.65 along the ring.
                float hue = entity.mode() == 1 ? 0.72F : 0.3F + 0.35F * (float) (0.5 + 0.5 * Math.sin(i * 0.6 - age * 0.12));
                face(light, poseStack, x1, y1, -0.015F, 0.0F, 0.0F, 1.0F, hue, 0.12F);
                face(light, poseStack, x2, y2, -0.015F, 1.0F, 0.0F, 1.0F, hue, 0.12F);
                // The outer corners scale the segment's points from the ellipse centre by 1 + wave
                // * appear, where wave lies between 0.02 and 0.07. At full appear, a point at
                // radius 1 reaches at most 1.07.
                face(light, poseStack, x2 * (1.0F + wave * appear), 1.5F + (y2 - 1.5F) * (1.0F + wave * appear), -0.015F, 1.0F, 1.0F, 1.0F, 0.85F, 0.5F);
                face(light, poseStack, x1 * (1.0F + wave * appear), 1.5F + (y1 - 1.5F) * (1.0F + wave * appear), -0.015F, 0.0F, 1.0F, 1.0F, 0.85F, 0.5F);
            }
        }
        poseStack.m_85849_();
        super.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    // Emits one full-bright vertex with the given position, UV and colour.
    private static void face(VertexConsumer consumer, PoseStack poseStack, float x, float y, float z, float u, float v, float r, float g, float b) {
        consumer.m_252986_(poseStack.m_85850_().m_252922_(), x, y, z).m_85950_(r, g, b, 0.92F).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(poseStack.m_85850_().m_252943_(), 0.0F, 0.0F, 1.0F).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(RiftEntity entity) {
        return entity.mode() == 3 ? NOVA_TEXTURE : TEXTURE;
    }
}
