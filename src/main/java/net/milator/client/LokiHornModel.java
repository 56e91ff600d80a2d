/*
 * Builds a humanoid armor model whose only geometry sits on the head: a band of boxes with a
 * raised front piece, a small gem box and two curved horns. Each horn is a chain of six tapered
 * boxes, one for each pair of neighbouring control points, and the two horns mirror each other by
 * negating x. The other humanoid parts are added empty so the parts HumanoidModel expects exist,
 * and the mesh is baked with a 64 by 64 texture size.
 */
package net.milator.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class LokiHornModel extends HumanoidModel<LivingEntity> {

    public static final ResourceLocation TEXTURE =
            new ResourceLocation("sbs", "textures/armor/loki_horns.png");

    public LokiHornModel() {
        super(mesh());
    }

    static ModelPart mesh() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4.4F, -6.4F, -4.5F, 8.8F, 1.7F, 0.8F)
                        .m_171481_(-4.5F, -6.3F, -4.0F, 0.8F, 1.5F, 8.4F)
                        .m_171481_(3.7F, -6.3F, -4.0F, 0.8F, 1.5F, 8.4F)
                        .m_171481_(-4.2F, -6.3F, 3.7F, 8.4F, 1.5F, 0.8F)
                        .m_171481_(-1.6F, -8.0F, -4.7F, 3.2F, 2.2F, 0.7F),
                PartPose.f_171404_);
        // Uses texture offset 48,0, apart from the band at 0,0 and the horns at 0,16.
        head.m_171599_("emerald", CubeListBuilder.m_171558_().m_171514_(48, 0)
                .m_171481_(-0.85F, -6.9F, -4.85F, 1.7F, 1.6F, 0.3F), PartPose.f_171404_);

        // Control points of one horn; each segment is a box aligned between two neighbouring points.
        float[][] curve = {{3.5F, -6.1F, -3.5F}, {5.0F, -9.0F, -4.5F}, {6.1F, -13.0F, -5.2F},
                {6.4F, -17.0F, -4.8F}, {6.1F, -21.0F, -3.5F}, {5.3F, -24.0F, -1.8F}, {4.3F, -26.0F, -0.1F}};
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < curve.length - 1; i++) {
                float[] a = curve[i], b = curve[i + 1];
                // Mirroring dx by side makes the left horn bend outward just as the right one
                // does.
                float dx = side * (b[0] - a[0]), dy = b[1] - a[1], dz = b[2] - a[2];
                // The extra 0.2 makes neighbouring segments overlap; the first segment spans
                // sqrt(1.5² + 2.9² + 1.0²) ≈ 3.41, so its box is about 3.61 long.
                float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 0.2F;
                // Thickness tapers by 0.34 per segment, from 2.25 at the base to 0.55 on the sixth
                // segment.
                float size = 2.25F - i * 0.34F;
                // Each box extends from its pivot at point a along negative y by length, and the x
                // and z rotations computed from dz, dy and dx swing that axis toward point b.
                head.m_171599_("horn_" + side + "_" + i, CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-size / 2, -length, -size / 2, size, length, size),
                        PartPose.m_171423_(side * a[0], a[1], a[2],
                                (float) Math.atan2(-dz, -dy), 0.0F,
                                (float) Math.atan2(dx, Math.sqrt(dy * dy + dz * dz))));
            }
        }

        for (String part : new String[]{"hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            root.m_171599_(part, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        }
        return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
    }
}
