/*
 * Renders one glide-track segment as a textured ice slab running from the entity origin along its
 * vector. Unless the segment is permanent, the slab fades out over the last 24 ticks before
 * expiry. The render method works out that fade, calls draw, and then calls anchored for permanent
 * segments. Both helpers send textured faces through quad and colour-only strips through line.
 * GlideTexture.install returns at once after its first success, so calling it from both the
 * constructor and draw costs nothing.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.milator.GlideTrackEntity;

/** Renders a glide track segment as an ice ribbon along the entity's vector. */
public final class GlideTrackRenderer extends EntityRenderer<GlideTrackEntity> {
    public GlideTrackRenderer(EntityRendererProvider.Context context) {
        super(context);
        GlideTexture.install();
    }

    @Override
    public ResourceLocation m_5478_(GlideTrackEntity entity) { return GlideTexture.ID; }

    @Override
    public void m_7392_(GlideTrackEntity entity, float yaw, float partialTick, PoseStack stack,
                        MultiBufferSource source, int packedLight) {
        // Alpha is the remaining ticks over 24. With expires 100, time 88 and partialTick 0.5 it
        // is 11.5/24 ≈ 0.48. After expiry it goes negative, and the clamp below turns that into 0.
        float alpha = entity.permanent() ? 1.0F
                : (entity.expires() - entity.m_9236_().m_46467_() - partialTick) / 24.0F;
        draw(stack, source, entity.vector(), Math.max(0.0F, Math.min(1.0F, alpha)), entity.index());
        if (entity.permanent()) anchored(stack, source, entity.vector(), entity.index());
        super.m_7392_(entity, yaw, partialTick, stack, source, 0xF000F0);
    }

    public static void draw(PoseStack stack, MultiBufferSource source, Vec3 vector, float strength, int index) {
        GlideTexture.install();
        // The perpendicular (-z, 0, x) is horizontal, and scaling it to 0.48 makes the ribbon 0.96
        // wide and level across however steep the vector is.
        Vec3 side = new Vec3(-vector.f_82481_, 0.0, vector.f_82479_).m_82541_().m_82490_(0.48);
        Vec3 lift = new Vec3(0.0, 0.035, 0.0);
        Vec3 aLeft = side.m_82549_(lift);
        Vec3 aRight = side.m_82490_(-1.0).m_82549_(lift);
        Vec3 bRight = vector.m_82546_(side).m_82549_(lift);
        Vec3 bLeft = vector.m_82549_(side).m_82549_(lift);
        VertexConsumer consumer = source.m_6299_(RenderType.m_110473_(GlideTexture.ID));
        // Top surface of the ribbon and its underside.
        quad(stack, consumer, aLeft, aRight, bRight, bLeft, strength, 1f, 1f, 1f);
        // The underside sits 0.055 lower and lists its corners in reverse order, so it winds the
        // opposite way to the top face.
        quad(stack, consumer, bLeft.m_82520_(0, -.055, 0), bRight.m_82520_(0, -.055, 0),
                aRight.m_82520_(0, -.055, 0), aLeft.m_82520_(0, -.055, 0), strength * .6F, .35F, .6F, .8F);

        // Side walls and bottom face of the ribbon slab.
        Vec3 depth = new Vec3(0.0, -0.16, 0.0);
        // The walls hang 0.16 below the top edges, and the two long sides get different tints.
        quad(stack, consumer, aLeft, bLeft, bLeft.m_82549_(depth), aLeft.m_82549_(depth), strength, .65F, .86F, .98F);
        quad(stack, consumer, bRight, aRight, aRight.m_82549_(depth), bRight.m_82549_(depth), strength, .48F, .75F, .92F);
        quad(stack, consumer, aLeft.m_82549_(depth), bLeft.m_82549_(depth), bRight.m_82549_(depth),
                aRight.m_82549_(depth), strength * .8F, .42F, .68F, .84F);
        VertexConsumer lines = source.m_6299_(YakaTrailRenderType.LINE);
        line(stack, lines, aLeft, bLeft, .006F, strength * .8F);
        line(stack, lines, aRight, bRight, .006F, strength * .8F);
        // Only every fourth segment gets a shard, placed at its midpoint just under the slab.
        if (index % 4 == 0) IcemanEffects.shard(stack, lines, vector.m_82490_(.5).m_82520_(0, -.17, 0), Vec3.f_82478_, .13, -.3, strength * .65F, index * .3F);
    }

    /**
     * Decorates permanent segments by index. Multiples of 4 get a clamp on each side at 45% along,
     * and multiples of 3 get two converging streaks. Multiples of 12 get both.
     */
    public static void anchored(PoseStack stack, MultiBufferSource source, Vec3 vector, int index) {
        Vec3 side = new Vec3(-vector.f_82481_, 0.0, vector.f_82479_).m_82541_();
        VertexConsumer consumer = source.m_6299_(RenderType.m_110473_(GlideTexture.ID));
        if (index % 4 == 0) {
            Vec3 base = vector.m_82490_(.45).m_82520_(0, .045, 0);
            for (int sign : new int[]{-1, 1}) {
                // Each clamp spans 0.39 to 0.58 from the centreline, just past the 0.48 ribbon
                // edge, and reaches a quarter of the vector forward.
                Vec3 outer = base.m_82549_(side.m_82490_(sign * .58));
                Vec3 inner = base.m_82549_(side.m_82490_(sign * .39));
                quad(stack, consumer, outer.m_82520_(0, -.09, 0), inner.m_82520_(0, -.09, 0),
                        inner.m_82549_(vector.m_82490_(.25)), outer.m_82549_(vector.m_82490_(.25)),
                        1F, .90F, .98F, 1F);
                quad(stack, consumer, outer.m_82520_(0, -.09, 0), outer.m_82549_(vector.m_82490_(.25)),
                        outer.m_82549_(vector.m_82490_(.25)).m_82520_(0, -.16, 0),
                        outer.m_82520_(0, -.25, 0), 1F, .18F, .55F, .70F);
            }
        }
        if (index % 3 == 0) {
            VertexConsumer smear = source.m_6299_(YakaTrailRenderType.LINE);
            // Both streaks start 0.12 to either side at 25% along and meet on the centreline at
            // 12% along.
            Vec3 near = vector.m_82490_(.25).m_82520_(0, .042, 0), far = vector.m_82490_(.12).m_82520_(0, .042, 0);
            line(stack, smear, near.m_82549_(side.m_82490_(.12)), far, .012F, .9F);
            line(stack, smear, near.m_82546_(side.m_82490_(.12)), far, .012F, .9F);
        }
    }

    static void quad(PoseStack stack, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                     float alpha, float red, float green, float blue) {
        Vec3[] corners = {a, b, c, d};
        // The UV corners follow a, b, c, d in order, so the corner order a caller passes fixes
        // both texture orientation and winding.
        float[][] uvs = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int i = 0; i < 4; i++) {
            Vec3 corner = corners[i];
            // Every vertex gets light 15728880, the same value as 0xF000F0, and the same upward
            // normal whatever the face's orientation.
            consumer.m_252986_(stack.m_85850_().m_252922_(), (float) corner.f_82479_, (float) corner.f_82480_, (float) corner.f_82481_)
                    .m_85950_(red, green, blue, alpha).m_7421_(uvs[i][0], uvs[i][1])
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                    .m_252939_(stack.m_85850_().m_252943_(), 0, 1, 0).m_5752_();
        }
    }

    /**
     * Emits a strip offset only vertically by ±halfWidth and writes just position and colour. Its
     * callers here pass it the YakaTrailRenderType.LINE buffer.
     */
    static void line(PoseStack stack, VertexConsumer consumer, Vec3 start, Vec3 end, float halfWidth, float alpha) {
        Vec3 offset = new Vec3(0, halfWidth, 0);
        for (Vec3 point : new Vec3[]{start.m_82549_(offset), start.m_82546_(offset), end.m_82546_(offset), end.m_82549_(offset)}) {
            consumer.m_252986_(stack.m_85850_().m_252922_(), (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                    .m_85950_(.8F, .96F, 1F, alpha).m_5752_();
        }
    }
}
