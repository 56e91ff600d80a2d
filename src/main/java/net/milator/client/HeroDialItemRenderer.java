/*
 * Draws the Hero Dial item from the face table in HeroDialGeometry. The item-render entry point
 * centres the pose and calls draw with no spin. draw makes two passes over the table, drawing only
 * the faces tagged for the current pass and rotating the second pass by spin. Each face is emitted
 * as a four-corner quad in 1/16 units with a computed normal.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public final class HeroDialItemRenderer extends BlockEntityWithoutLevelRenderer {
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("sbs:textures/item/hero_dial.png");
    /**
     * Counted only when the skipz.heroDialChecks property is true; HeroDialChecks compares it
     * before and after drawing an item.
     */
    static int itemRenders;

    public HeroDialItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        if (Boolean.getBoolean("skipz.heroDialChecks")) itemRenders++;
        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        draw(pose, buffers, light, overlay, 0F);
        pose.m_85849_();
    }

    public static void draw(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            float spin) {
        VertexConsumer vertices = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        for (int outer = 0; outer < 2; outer++) {
            pose.m_85836_();
            if (outer == 1) pose.m_252781_(Axis.f_252403_.m_252977_(spin));
            for (float[] face : HeroDialGeometry.FACES) {
                // Each face row holds its pass in [0], its symbol in [1] and four corners as x, y,
                // z from [2] to [13].
                if ((int) face[0] != outer) continue;
                int symbol = (int) face[1];
                // The normal is the cross product of the edges from corner 0 to corner 1 and from
                // corner 0 to corner 2; degenerate faces are skipped.
                Vector3f normal = new Vector3f(face[5] - face[2], face[6] - face[3],
                        face[7] - face[4]).cross(
                        new Vector3f(face[8] - face[2], face[9] - face[3], face[10] - face[4]));
                if (normal.lengthSquared() < 1e-8) continue;
                normal.normalize();
                for (int corner = 0; corner < 4; corner++) {
                    float x = face[2 + corner * 3], y = face[3 + corner * 3],
                            z = face[4 + corner * 3];
                    // With a negative symbol, UVs follow position at 8 texels per unit around
                    // texel (64, 64) of a 256x128 texture, with y inverted. Otherwise the whole
                    // face samples one point of a 16-texel column. For example, symbol 2 gives u =
                    // (136 + 32) / 256 = 0.65625 and v = 8 / 128.
                    float u = symbol < 0 ? (64 + x * 8) / 256F : (136 + symbol * 16) / 256F;
                    float v = symbol < 0 ? (64 - y * 8) / 128F : 8 / 128F;
                    vertices.m_252986_(pose.m_85850_().m_252922_(), x / 16F, y / 16F, z / 16F)
                            .m_85950_(1F, 1F, 1F, 1F).m_7421_(u, v).m_86008_(overlay)
                            .m_85969_(light).m_252939_(pose.m_85850_().m_252943_(), normal.x,
                                    normal.y, normal.z).m_5752_();
                }
            }
            pose.m_85849_();
        }
    }
}
