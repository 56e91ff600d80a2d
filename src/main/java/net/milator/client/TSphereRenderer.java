/*
 * Renders the T-Sphere drone entity. The baked model is drawn twice, once as a lit body texture
 * and once as a glow layer whose alpha follows the drone's firing state. While the entity is
 * firing, a layered red beam runs from just outside the body to its target. body and beam are also
 * package-visible, and TSpherePreview calls them directly with its own poses.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.milator.TSphereEntity;

public final class TSphereRenderer extends EntityRenderer<TSphereEntity> {
    public static final ResourceLocation BODY = new ResourceLocation("sbs", "textures/entity/t_sphere.png");
    public static final ResourceLocation GLOW = new ResourceLocation("sbs", "textures/entity/t_sphere_glow.png");
    final ModelPart model = TSphereModel.bake();

    public TSphereRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0.056F;
    }

    @Override
    protected boolean m_6512_(TSphereEntity entity) {
        return false;
    }

    @Override
    public ResourceLocation m_5478_(TSphereEntity entity) {
        return BODY;
    }

    /**
     * Rotates by yaw, pitch and roll in that order, then mirrors X and Y at a uniform 0.208 scale.
     * The body uses the caller's light, while the glow uses the fixed value 15728880. Glow alpha
     * is 0.55 + glow * 0.45, so glow 0 gives 0.55, 1 gives 1.0 and 0.4 gives 0.73.
     */
    static void body(ModelPart model, PoseStack pose, MultiBufferSource buffers, int light, float time, float yaw, float pitch, float roll, float glow) {
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
        pose.m_252781_(Axis.f_252403_.m_252977_(roll));
        pose.m_85841_(-0.208F, -0.208F, 0.208F);
        model.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(BODY)), light, OverlayTexture.f_118083_);
        model.m_104306_(pose, buffers.m_6299_(RenderType.m_110488_(GLOW)), 15728880, OverlayTexture.f_118083_,
            1, 1, 1, 0.55F + glow * 0.45F);
        pose.m_85849_();
    }

    /**
     * Emits one camera-facing quad along from to to. It is offset by width on each side, so its
     * full width is 2 * width, and color is unpacked as 0xRRGGBB.
     */
    static void line(PoseStack pose, VertexConsumer buffer, Vec3 from, Vec3 to, Vec3 eye, double width, float alpha, int color) {
        Vec3 forward = to.m_82546_(from);
        Vec3 side = forward.m_82537_(eye.m_82546_(from));
        // When the segment points straight at the eye, the cross product is near zero, so world up
        // is used as a fallback to keep the quad from collapsing.
        if (side.m_82556_() < 1.0E-10D) side = new Vec3(0, 1, 0);
        side = side.m_82541_().m_82490_(width);
        Vec3[] corners = { from.m_82549_(side), from.m_82546_(side), to.m_82546_(side), to.m_82549_(side) };
        for (Vec3 corner : corners) {
            buffer.m_252986_(pose.m_85850_().m_252922_(), (float) corner.f_82479_, (float) corner.f_82480_, (float) corner.f_82481_)
                .m_85950_((color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F, alpha).m_5752_();
        }
    }

    /**
     * Skips beams shorter than 1e-4. Otherwise it stacks a faint wide halo at 12% alpha, a red
     * core and a thin near-white centre, then adds five short spokes of length 0.10 at the target
     * end.
     */
    static void beam(PoseStack pose, VertexConsumer buffer, Vec3 from, Vec3 to, Vec3 eye, float alpha) {
        if (from.m_82557_(to) < 1.0E-8D) return;
        line(pose, buffer, from, to, eye, 0.055D, alpha * 0.12F, 0xD32222);
        line(pose, buffer, from, to, eye, 0.014D, alpha, 0xFF3939);
        line(pose, buffer, from, to, eye, 0.0045D, alpha, 0xFFE6E6);
        for (int rivet = 0; rivet < 5; rivet++) {
            double angle = rivet * 2.4D;
            line(pose, buffer, to, to.m_82520_(Math.cos(angle) * 0.10D, Math.sin(angle * 1.3D) * 0.10D, Math.sin(angle) * 0.10D), eye, 0.008D, alpha * 0.6F, 0xFF5A5A);
        }
    }

    @Override
    public void m_7392_(TSphereEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float time = entity.f_19797_ + partialTick;
        // Banks with sideways speed at 18 degrees per unit, clamped to ±10 degrees. For example,
        // an x velocity of 0.3 gives 5.4 degrees and 1.0 is clamped to 10.
        float bank = (float) Mth.m_14008_(entity.m_20184_().f_82479_ * 18.0D, -10.0D, 10.0D);
        // Lift the body above the entity origin with a slight hover bob.
        pose.m_85836_();
        pose.m_85837_(0, 0.08F + Math.sin(time * 0.09D + entity.m_19879_()) * 0.004D, 0);
        // Pitch is clamped to ±12 degrees and then scaled by 0.35, so the body tilts at most 4.2
        // degrees. The glow is (firing - partialTick) / 6, floored at 0.
        body(model, pose, buffers, light, time, 180 - Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_),
            Mth.m_14036_(entity.m_146909_(), -12, 12) * 0.35F, bank, Math.max(0, entity.firing() - partialTick) / 6);
        pose.m_85849_();
        if (entity.firing() > 0) {
            Vec3 muzzle = entity.m_20318_(partialTick);
            Vec3 origin = new Vec3(0, 0.08F, 0);
            Vec3 toTarget = entity.beamEnd().m_82546_(muzzle);
            // The beam start is pushed 0.088 from the body centre toward the target, so the beam
            // begins at the shell surface. toTarget and eye are both relative to the interpolated
            // entity position, which is the origin of pose.
            Vec3 start = origin.m_82549_(toTarget.m_82546_(origin).m_82541_().m_82490_(0.088D));
            Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            float alpha = Mth.m_14036_((entity.firing() - partialTick) / 4, 0, 1);
            beam(pose, buffers.m_6299_(YakaTrailRenderType.LINE), start, toTarget, camera.m_82546_(muzzle), alpha);
        }
    }
}
