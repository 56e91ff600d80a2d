/*
 * Draws a helmet mesh from a table of quads, first with the suit texture and scene light, then as
 * a glow pass at full brightness and 85% alpha. Each row holds a direction code and four corners
 * of three coordinates in sixteenths of a block. A row's normal comes from two edges off its first
 * corner, and the direction code picks its shading and an 8×8 cell of a 256×128 texture.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;

public final class TechJacketHelmet {
    public static void draw(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float alpha) {
        mesh(poseStack, bufferSource.m_6299_(RenderType.m_110458_(TechJacketRig.TEXTURE)), packedLight,
                alpha, false);
        mesh(poseStack, bufferSource.m_6299_(RenderType.m_234338_(TechJacketRig.GLOW)),
                15728880, alpha * 0.85F, true);
    }

    public static void mesh(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                            float alpha, boolean glow) {
        for (var face : TechJacketHelmetGeometry.FACES) {
            var direction = (int) face[0];
            // The glow pass keeps only directions 4 and 5.
            if (glow && direction != 4 && direction != 5) {
                continue;
            }
            var normal = new Vector3f(face[4] - face[1], face[5] - face[2], face[6] - face[3]);
            normal.cross(new Vector3f(
                    face[7] - face[1],
                    face[8] - face[2],
                    face[9] - face[3]
            ));
            // Degenerate quads, whose edge cross product is nearly zero, are skipped rather than
            // normalised.
            if (normal.lengthSquared() < 0.0000000001) {
                continue;
            }
            normal.normalize();
            // Cells are laid out four per row, 64 pixels apart with an 8-pixel inset; direction 5
            // gives u = 72, v = 72. Corners 1 and 2 take the right edge and corners 2 and 3 the
            // bottom edge.
            var u = direction % 4 * 64 + 8;
            var v = direction / 4 * 64 + 8;
            var shade = glow ? 1.0F :
                    direction == 5 ? 0.65F : direction == 4 ? 0.8F : 1.0F;
            for (var corner = 0; corner < 4; corner++) {
                buffer.m_252986_(
                                poseStack.m_85850_().m_252922_(),
                                face[1 + corner * 3] / 16.0F,
                                face[2 + corner * 3] / 16.0F,
                                face[3 + corner * 3] / 16.0F
                        )
                        .m_85950_(shade, shade, shade, alpha)
                        .m_7421_(
                                (u + (corner == 1 || corner == 2 ? 8 : 0)) / 256.0F,
                                (v + (corner >= 2 ? 8 : 0)) / 128.0F
                        )
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(packedLight)
                        .m_252939_(poseStack.m_85850_().m_252943_(), normal.x, normal.y, normal.z)
                        .m_5752_();
            }
        }
    }
}
