/*
 * Draws Etrigan effect entities as flat-colored quads built from rings and six-sided tubes, with
 * only alpha varying. The effect's age over its life gives a 0–1 progress, and the last fifth of
 * that progress fades out. Kinds 3 and 7 draw a transformation column around the owner, kind 1
 * draws twisting strands along the effect's vector, and every other kind draws an expanding ring
 * with spokes. `geometry` takes its timing values directly and is static, so `EtriganClient.smoke`
 * can call it without an entity.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.milator.EtriganEffectEntity;

public final class EtriganEffectRenderer extends EntityRenderer<EtriganEffectEntity> {
    public EtriganEffectRenderer(EntityRendererProvider.Context context) { super(context); }
    @Override public ResourceLocation m_5478_(EtriganEffectEntity effect) { return EtriganClient.SKIN; }
    @Override public void m_7392_(EtriganEffectEntity effect, float yaw, float partial, PoseStack pose,
            MultiBufferSource source, int light) {
        // Fade is min(1, (1 − life)×5): life 0.9 gives 0.5, and anything up to 0.8 gives 1.
        float age = effect.age(partial);
        float life = Math.min(1.0F, age / effect.life());
        float fade = Math.min(1.0F, (1.0F - life) * 5.0F);
        // Nothing is drawn once life reaches 1.
        if (life >= 1.0F) return;
        var vertices = source.m_6299_(RenderType.m_110502_());
        pose.m_85836_();
        // Transition shapes are centered one block above the owner's interpolated position. If the
        // owner is not found, they stay at the effect's own position.
        if (effect.kind() == 3 || effect.kind() == 7) {
            var owner = effect.m_9236_().m_6815_(effect.ownerId());
            if (owner != null) {
                var center = owner.m_20318_(partial).m_82520_(0, 1, 0).m_82546_(effect.m_20318_(partial));
                pose.m_85837_(center.f_82479_, center.f_82480_, center.f_82481_);
            }
        }
        geometry(effect.kind(), effect.vector(), age, life, fade, pose, vertices);
        pose.m_85849_();
    }

    static void geometry(int kind, Vec3 unit, float age, float life, float fade, PoseStack pose,
            VertexConsumer vertices) {
        if (kind == 7 || kind == 3) {
            // Kind 7 sweeps the ring plane up from −1 to 1 and kind 3 sweeps it down; at life 0.25
            // these are −0.5 and 0.5.
            double plane = kind == 7 ? -1.0F + 2.0F * life : 1.0F - 2.0F * life;
            ring(vertices, pose, new Vec3(0, plane, 0), 0.55, 0.024, age * 0.07, fade * 0.7F);
            ring(vertices, pose, new Vec3(0, -0.98, 0), 0.85, 0.035, -age * 0.02, fade * 0.5F);
            // Eight short tubes sit every 45° on the base ring, tilted outward, and turn slowly
            // with age.
            for (int i = 0; i < 8; i++) {
                double θ = i * Math.PI / 4 + age * 0.02;
                var anchor = new Vec3(Math.cos(θ) * 0.85, -0.98, Math.sin(θ) * 0.85);
                tube(vertices, pose, anchor, anchor.m_82520_(Math.cos(θ) * 0.13, 0.16,
                        Math.sin(θ) * 0.13), 0.018, fade * 0.7F);
            }
            for (int i = 0; i < 18; i++) {
                double θ = i * 2.399 + age * 0.04;
                double radius = 0.35 + 0.25 * Math.sin(i + age * 0.12);
                // Heights wrap inside [−1, 1). For i = 5 at life 0.5: (0.865 + 1) % 2 − 1 = 0.865.
                double height = (i * 0.173 + life * 2.0) % 2.0 - 1.0;
                Vec3 point = new Vec3(Math.cos(θ) * radius, height, Math.sin(θ) * radius);
                tube(vertices, pose, point, point.m_82520_(0.015, 0.08, 0.015), 0.017, fade * 0.55F);
            }
            return;
        }
        if (kind == 1) {
            Vec3 heading = unit;
            // A vector at or near zero length gives no direction, so nothing is drawn.
            if (heading.m_82553_() <= 0.01) return;
            Vec3 direction = heading.m_82541_();
            // Crossing with the x axis when the direction is near vertical keeps the cross product
            // from going to zero.
            Vec3 lateral = direction.m_82537_(Math.abs(direction.f_82480_) > 0.9
                    ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
            Vec3 vertical = direction.m_82537_(lateral);
            for (int strand = 0; strand < 5; strand++) {
                Vec3 previous = Vec3.f_82478_;
                for (int step = 1; step <= 12; step++) {
                    double along = step / 12.0;
                    double spin = along * 8.0 + strand * Math.PI * 0.4 + age * 0.24;
                    // Width is zero at both ends and widest near the tip. Strand 0 is drawn
                    // thicker and brighter than the four strands around it.
                    double width = Math.sin(along * Math.PI) * (0.08 + along * 0.65);
                    Vec3 point = heading.m_82490_(along).m_82549_(lateral.m_82490_(Math.cos(spin) * width))
                            .m_82549_(vertical.m_82490_(Math.sin(spin) * width));
                    double thickness = 0.065 + 0.13 * Math.sin(along * Math.PI);
                    tube(vertices, pose, previous, point,
                            thickness * (strand == 0 ? 1.0 : 0.5), fade * (strand == 0 ? 0.80F : 0.40F));
                    previous = point;
                }
            }
            return;
        }
        // Radius grows with life; kind 2 at life 0.5 reaches 3.0 and other kinds reach 0.9. Spokes
        // shrink toward zero height.
        double radius = (kind == 2 ? 6.0 : 1.8) * life;
        ring(vertices, pose, new Vec3(0, 0.1, 0), radius, 0.08, 0, fade * 0.80F);
        for (int spoke = 0; spoke < 12; spoke++) {
            double θ = spoke * Math.PI / 6.0;
            var base = new Vec3(Math.cos(θ) * radius, 0.1, Math.sin(θ) * radius);
            tube(vertices, pose, base, base.m_82520_(0, (1.0F - life) * (kind == 2 ? 1.6 : 0.4), 0),
                    0.040, fade * 0.60F);
        }
    }

    /**
     * Every vertex uses one fixed color, with only alpha varying.
     */
    static void vertex(VertexConsumer vertices, PoseStack pose, Vec3 point, float alpha) {
        vertices.m_252986_(pose.m_85850_().m_252922_(), (float) point.f_82479_,
                (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(1.0F, 0.38F, 0.045F, alpha).m_5752_();
    }

    static void quad(VertexConsumer vertices, PoseStack pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            float alpha) {
        vertex(vertices, pose, a, alpha);
        vertex(vertices, pose, b, alpha);
        vertex(vertices, pose, c, alpha);
        vertex(vertices, pose, d, alpha);
    }

    static void tube(VertexConsumer vertices, PoseStack pose, Vec3 a, Vec3 b, double width,
            float alpha) {
        Vec3 axis = b.m_82546_(a);
        // Segments with squared length under 0.00001 are skipped, so normalizing the axis never
        // divides by zero.
        if (axis.m_82556_() < 0.00001) return;
        Vec3 x = axis.m_82541_();
        Vec3 y = x.m_82537_(Math.abs(x.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0))
                .m_82541_();
        Vec3 z = x.m_82537_(y);
        // Six quads form a hexagonal prism of the given radius around the axis, with open ends.
        for (int face = 0; face < 6; face++) {
            double θ0 = face * Math.PI / 3.0;
            double θ1 = (face + 1) * Math.PI / 3.0;
            Vec3 p0 = y.m_82490_(Math.cos(θ0) * width).m_82549_(z.m_82490_(Math.sin(θ0) * width));
            Vec3 p1 = y.m_82490_(Math.cos(θ1) * width).m_82549_(z.m_82490_(Math.sin(θ1) * width));
            quad(vertices, pose, a.m_82549_(p0), a.m_82549_(p1), b.m_82549_(p1), b.m_82549_(p0), alpha);
        }
    }

    static void ring(VertexConsumer vertices, PoseStack pose, Vec3 center, double radius,
            double half, double spin, float alpha) {
        // A flat band in the local horizontal plane, made of 48 quads running from radius − half
        // to radius + half.
        final int count = 48;
        for (int part = 0; part < count; part++) {
            double θ0 = part * Math.PI * 2.0 / count + spin;
            double θ1 = (part + 1) * Math.PI * 2.0 / count + spin;
            quad(vertices, pose,
                    center.m_82520_(Math.cos(θ0) * (radius - half), 0, Math.sin(θ0) * (radius - half)),
                    center.m_82520_(Math.cos(θ0) * (radius + half), 0, Math.sin(θ0) * (radius + half)),
                    center.m_82520_(Math.cos(θ1) * (radius + half), 0, Math.sin(θ1) * (radius + half)),
                    center.m_82520_(Math.cos(θ1) * (radius - half), 0, Math.sin(θ1) * (radius - half)),
                    alpha);
        }
    }
}
