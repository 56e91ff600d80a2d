/*
 * Renders a short-lived effect entity as procedural tube geometry whose shape depends on the
 * entity's kind, and offers a self-check that builds every kind's mesh offscreen. The render
 * method turns age into progress and stops once progress reaches 1. For kind 0 it shifts the pose
 * onto the owner, then hands the pose to geometry(), which picks the shape and draws each segment
 * through tube(). The live render and smoke() both go through geometry(), so the check exercises
 * the same code the game draws.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.milator.OneForAllEffectEntity;

import org.joml.Matrix4f;

public final class OneForAllEffectRenderer extends EntityRenderer<OneForAllEffectEntity> {
    public OneForAllEffectRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Returns the same path for every entity.
     */
    @Override
    public ResourceLocation m_5478_(OneForAllEffectEntity entity) {
        return new ResourceLocation("sbs", "textures/icon/one_for_all/stockpile.png");
    }

    @Override
    public void m_7392_(OneForAllEffectEntity entity, float yaw, float partialTicks, PoseStack stack,
            MultiBufferSource source, int light) {
        float age = entity.age(partialTicks);
        // Progress is the fraction of the entity's life elapsed; for example, age 15 of life 20
        // gives 0.75. From 1 onward nothing is drawn.
        float progress = age / entity.life();
        if (progress >= 1) {
            return;
        }

        stack.m_85836_();
        // Kind 0 is drawn at its owner: the pose is shifted by owner position minus entity
        // position, both taken at partialTicks. If the owner id finds no entity, the effect stays
        // at its own position.
        if (entity.kind() == 0) {
            Entity owner = entity.m_9236_().m_6815_(entity.ownerId());
            if (owner != null) {
                Vec3 delta = owner.m_20318_(partialTicks).m_82546_(entity.m_20318_(partialTicks));
                stack.m_85837_(delta.f_82479_, delta.f_82480_, delta.f_82481_);
            }
        }
        geometry(entity.kind(), entity.vector(), age, progress, stack,
                source.m_6299_(RenderType.m_110502_()));
        // Pops the entry pushed above so the caller's pose is left unchanged.
        stack.m_85849_();
    }

    static void geometry(int kind, Vec3 direction, float time, float progress, PoseStack stack,
            VertexConsumer consumer) {
        // Kind 0 stays at 0.7 alpha. Other kinds stay fully opaque until progress 2/3, then fade
        // linearly; for example, progress 0.8 gives (1-0.8)*3 = 0.6 and progress 1 gives 0.
        float alpha = kind == 0 ? 0.7F : Math.min(1, (1 - progress) * 3);
        if (kind == 0 || kind == 3) {
            // Five arms 72 degrees apart, each of 9 points and 8 tubes. Radius alternates 0.32 and
            // 0.45 on even and odd points to form a zigzag, and each point rises 0.23. The floor
            // on time/3 rotates the whole pattern by 0.7 radians in jumps every 3 time units
            // rather than smoothly.
            for (int arm = 0; arm < 5; arm++) {
                Vec3 previous = null;
                for (int segment = 0; segment <= 8; segment++) {
                    double angle = arm * Math.PI * 2 / 5 + segment * 0.21 + Math.floor(time / 3) * 0.7;
                    Vec3 point = new Vec3(Math.cos(angle) * (0.32 + (segment % 2 * 0.13)), segment * 0.23,
                            Math.sin(angle) * (0.32 + (segment % 2 * 0.13)));
                    if (previous != null) {
                        tube(stack, consumer, previous, point, 0.018, alpha);
                    }
                    previous = point;
                }
            }
        } else if (kind == 1) {
            for (int strand = 0; strand < 2; strand++) {
                Vec3 previous = Vec3.f_82478_;
                // Side is perpendicular to both the direction and world up, so the strands wiggle
                // horizontally across the beam.
                Vec3 side = direction.m_82541_().m_82537_(new Vec3(0, 1, 0)).m_82541_();
                for (int step = 1; step <= 12; step++) {
                    // Twelve steps run from the origin to the full direction vector. Adding pi for
                    // strand 1 negates the sine, so the two strands mirror each other with
                    // amplitude 0.15.
                    Vec3 point = direction.m_82490_(step / 12.0).m_82549_(side.m_82490_(Math.sin(step * 2 + strand * Math.PI) * 0.15));
                    tube(stack, consumer, previous, point, 0.025, alpha);
                    previous = point;
                }
            }
        } else if (kind == 4) {
            // The tip travels along the direction vector as progress grows, and three 0.2-wide
            // bars stack 0.08 apart at the tip. A half-alpha trail starts 0.2 of the vector behind
            // the tip, clamped so it never starts before the origin.
            Vec3 tip = direction.m_82490_(progress);
            for (int tick = 0; tick < 3; tick++) {
                tube(stack, consumer, tip.m_82520_(-0.1, tick * 0.08, 0), tip.m_82520_(0.1, tick * 0.08, 0), 0.04, alpha);
            }
            tube(stack, consumer, direction.m_82490_(Math.max(0, progress - 0.2)), tip, 0.02, alpha * 0.5F);
        }

        if (kind == 2 || kind == 3) {
            // Kinds 2 and 3 add an expanding ring at height 0.2. Its 32 steps of pi/16 close the
            // full circle, and the radius grows from 0.2 to 4.2 over the life, e.g. 1.8 at
            // progress 0.4. Kind 3 thus draws both arms and ring, and kinds outside 0 to 4 draw
            // nothing.
            double radius = 0.2 + progress * 4;
            for (int seg = 0; seg < 32; seg++) {
                double angle0 = seg * Math.PI / 16;
                double angle1 = (seg + 1) * Math.PI / 16;
                tube(stack, consumer, new Vec3(Math.cos(angle0) * radius, 0.2, Math.sin(angle0) * radius),
                        new Vec3(Math.cos(angle1) * radius, 0.2, Math.sin(angle1) * radius), 0.035, alpha);
            }
        }
    }

    static void tube(PoseStack stack, VertexConsumer consumer, Vec3 start, Vec3 end, double radius, float alpha) {
        Vec3 axis = end.m_82546_(start).m_82541_();
        // The reference switches to x when the segment is nearly vertical, because a cross product
        // with up would then be close to zero and give no usable offset.
        Vec3 reference = Math.abs(axis.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 offset = axis.m_82537_(reference).m_82541_().m_82490_(radius);
        // Axis is unit length and offset is perpendicular to it, so this second offset also has
        // length radius and is perpendicular to both, giving two crossed flat strips.
        Vec3 second = axis.m_82537_(offset);
        Matrix4f pose = stack.m_85850_().m_252922_();
        for (Vec3 side : new Vec3[] {offset, second}) {
            // Each strip is one quad of four vertices: start plus side, start minus side, end
            // minus side, end plus side. Every tube therefore adds 8 vertices in a fixed colour,
            // with only alpha varying.
            for (Vec3 point : new Vec3[] {start.m_82549_(side), start.m_82546_(side), end.m_82546_(side), end.m_82549_(side)}) {
                consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                        .m_85950_(0.25F, 1.0F, 0.65F, alpha).m_5752_();
            }
        }
    }

    public static void smoke() {
        Minecraft minecraft = Minecraft.m_91087_();
        for (String name : new String[]{"stockpile", "cowling", "smash", "air_force", "leap", "pass"}) {
            if (minecraft.m_91098_()
                    .m_213713_(new ResourceLocation("sbs", "textures/icon/one_for_all/" + name + ".png"))
                    .isEmpty()) {
                throw new IllegalStateException("One For All icon missing");
            }
        }
        // Builds kinds 0 to 4 with direction (0,0,8), time 8 and progress 0.4. Kind 4 is the
        // smallest at four tubes, so a zero count means that kind drew nothing.
        for (int kind = 0; kind < 5; kind++) {
            BufferBuilder builder = new BufferBuilder(65536);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            geometry(kind, new Vec3(0, 0, 8), 8.0F, 0.4F, new PoseStack(), builder);
            BufferBuilder.RenderedBuffer mesh = builder.m_231175_();
            if (mesh.m_231198_().f_85734_() == 0) {
                throw new IllegalStateException("One For All mesh empty");
            }
            mesh.m_231200_();
        }
        System.out.println("SKIPZ_ONE_FOR_ALL_PASS: six icons and all five lightning/impact/inheritance meshes");
    }
}
