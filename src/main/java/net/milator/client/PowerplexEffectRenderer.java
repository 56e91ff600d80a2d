/*
 * Draws a PowerplexEffect entity's lightning as camera-facing quad ribbons, with positions
 * relative to the entity. The render method picks a start point (the entity itself, or the owner's
 * casting hand or muzzle point for kind 3) and the camera offset, then draw lays out either one
 * branching bolt along the effect's vector or a ring of five bolts. bolt walks a jittered path
 * from point, emits three stacked ribbons per segment and can recurse once for side branches.
 * ribbon builds each quad through vertex, which colours it by layer.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.milator.PowerplexEffect;
import net.milator.PowerplexService;

public final class PowerplexEffectRenderer extends EntityRenderer<PowerplexEffect> {
    public PowerplexEffectRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(PowerplexEffect entity) {
        return new ResourceLocation("sbs", "textures/item/biothermal_disc.png");
    }

    @Override
    public void m_7392_(PowerplexEffect effect, float yaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        // Interpolated age in ticks. It sets the fade through life and moves the jitter each
        // frame.
        float seed = effect.f_19797_ + partialTick;
        Vec3 origin = Vec3.f_82478_;
        // Only kind 3 with a resolvable player owner re-anchors the start; every other case starts
        // at the entity's own position, which is zero here.
        if (effect.m_9236_().m_6815_(effect.ownerId()) instanceof Player owner && effect.kind() == 3) {
            // Subtracting the entity's interpolated position keeps the origin in the same
            // entity-relative space as the vector and the camera.
            origin = PowerplexService.castingHand(owner, partialTick).m_82546_(effect.m_20318_(partialTick));
            Minecraft minecraft = Minecraft.m_91087_();
            // In first person the arc starts in front of the camera instead of at the hand model
            if (owner == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()) {
                Vec3 forward = owner.m_20252_(partialTick);
                // The side axis is horizontal and perpendicular to the look direction; direction
                // flips it for left-handed players so the start sits on the main-hand side.
                Vec3 side = forward.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
                double direction = owner.m_5737_() == HumanoidArm.RIGHT ? 1.0 : -1.0;
                // Start point is 0.65 ahead of the eye, 0.28 to the main-hand side and 0.18 down.
                Vec3 muzzle = owner.m_20299_(partialTick).m_82549_(forward.m_82490_(0.65))
                        .m_82549_(side.m_82490_(0.28 * direction)).m_82520_(0.0, -0.18, 0.0);
                origin = muzzle.m_82546_(effect.m_20318_(partialTick));
            }
        }
        // The camera offset from the entity lets ribbon turn each quad toward the viewer.
        Vec3 camera = f_114476_.f_114358_.m_90583_().m_82546_(effect.m_20318_(partialTick));
        draw(buffer.m_6299_(YakaTrailRenderType.LINE), poseStack, origin, effect.vector(), camera,
                effect.kind(), seed, effect.life(), effect.m_19879_());
    }

    static void draw(VertexConsumer consumer, PoseStack stack, Vec3 origin, Vec3 vector, Vec3 camera,
                     int kind, float seed, int life, int id) {
        // Progress is clamped to [0,1]; with life 10, seed 5 gives 0.5 and a peak alpha of
        // sin(0.5π)=1, while seed 0 gives sin 0 and is floored to 0.05.
        float progress = Math.max(0.0f, Math.min(1.0f, seed / life));
        float alpha = Math.max(0.05f, (float) Math.sin(Math.PI * progress));
        // Kinds 0 and 3 draw a single branching bolt; the others draw a ring of five bolts around the effect
        if (kind == 0 || kind == 3) {
            bolt(consumer, stack, origin, vector, camera, seed, id, alpha, true);
        } else {
            for (int i = 0; i < 5; ++i) {
                // Bolts are spaced 72° apart and the whole ring turns 0.075 radians per tick.
                double phase = Math.PI * 2.0 * i / 5.0 + seed * 0.075;
                double radius = kind == 2 ? 0.35 : 0.65;
                // Each bolt climbs from 0.60 below to 0.65 above while swinging two radians around
                // the ring, so the five bolts spiral.
                Vec3 a = new Vec3(Math.cos(phase) * radius, -0.60, Math.sin(phase) * radius);
                Vec3 b = new Vec3(Math.cos(phase + 2.0) * radius, 0.65, Math.sin(phase + 2.0) * radius);
                if (kind == 2) {
                    // Kind 2 replaces the spiral with a burst from near the centre: at progress 1
                    // each end lies at radius 1.70 and 1.30 down.
                    a = new Vec3(Math.cos(phase) * 0.18, 0.10, Math.sin(phase) * 0.18);
                    b = new Vec3(Math.cos(phase) * (0.50 + progress * 1.20), -progress * 1.30,
                            Math.sin(phase) * (0.50 + progress * 1.20));
                }
                // id + i gives each ring bolt its own jitter. Ring bolts never branch, and alpha
                // goes in as the bolt's width argument.
                bolt(consumer, stack, a, b, camera, seed, id + i, alpha, false);
            }
        }
    }

    /**
     * Offsets are scaled by sin(πt), which shrinks to zero at both ends, so the path still meets
     * start and end. Reach is 5.5% of the length, capped at 0.42 (length 4 gives 0.22, length 20
     * hits the cap). The harmonics are weighted 0.7 and 0.3, so each offset stays within ±reach.
     */
    static Vec3 point(Vec3 start, Vec3 vector, Vec3 side, Vec3 up, double t, float seed, int id) {
        double envelope = Math.sin(Math.PI * t);
        double jitterSeed = id * 0.713;
        double reach = Math.min(0.42, vector.m_82553_() * 0.055);
        double sideOffset = (Math.sin(t * 22.0 + seed * 0.45 + jitterSeed) * 0.7
                + Math.sin(t * 51.0 - seed * 0.30 + jitterSeed) * 0.3) * reach * envelope;
        double upOffset = (Math.cos(t * 25.0 - seed * 0.37 + jitterSeed) * 0.7
                + Math.sin(t * 47.0 + seed * 0.29) * 0.3) * reach * envelope;
        return start.m_82549_(vector.m_82490_(t)).m_82549_(side.m_82490_(sideOffset)).m_82549_(up.m_82490_(upOffset));
    }

    static void bolt(VertexConsumer consumer, PoseStack stack, Vec3 start, Vec3 end, Vec3 camera,
                     float seed, int id, float width, boolean canBranch) {
        Vec3 vector = end.m_82546_(start);
        // Zero-length bolts are skipped before normalising.
        if (vector.m_82556_() < 0.00000001) return;
        Vec3 direction = vector.m_82541_();
        // For near-vertical bolts the helper switches to X, because a cross product with Y would
        // collapse.
        Vec3 helper = Math.abs(direction.f_82480_) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 side = direction.m_82537_(helper).m_82541_();
        // direction and side are perpendicular unit vectors, so up is unit length without
        // normalising.
        Vec3 up = direction.m_82537_(side);

        // Two segments per block, clamped to 12..48: length 3 gives 12, length 10 gives 20, length
        // 30 gives 48.
        int segments = Math.min(48, Math.max(12, (int) (vector.m_82553_() * 2.0)));
        Vec3 previous = start;
        // previous starts at start, so the first segment is anchored to the exact start point.
        for (int i = 1; i <= segments; ++i) {
            Vec3 current = point(start, vector, side, up, i / (double) segments, seed, id);
            // Outer glow, inner glow and core
            ribbon(consumer, stack, previous, current, camera, 0.130, width * 0.13f, 0);
            ribbon(consumer, stack, previous, current, camera, 0.042, width * 0.72f, 1);
            ribbon(consumer, stack, previous, current, camera, 0.011, width, 2);
            previous = current;
        }
        if (canBranch) {
            for (int i = 0; i < 2; ++i) {
                // Branches leave the jittered path at t=0.35 and t=0.63 and run forward 15% of the
                // length, capped at 1.40. They splay 0.65 to opposite sides and wobble up to ±0.30
                // vertically. They draw at half alpha with ids id+7 and id+8 and cannot branch
                // again, so recursion stops at depth one.
                Vec3 attach = point(start, vector, side, up, 0.35 + i * 0.28, seed, id);
                Vec3 child = attach.m_82549_(direction.m_82490_(Math.min(1.40, vector.m_82553_() * 0.15)))
                        .m_82549_(side.m_82490_((i == 0 ? 1.0 : -1.0) * 0.65))
                        .m_82549_(up.m_82490_(Math.sin(seed * 0.14 + id) * 0.30));
                bolt(consumer, stack, attach, child, camera, seed, id + i + 7, width * 0.50f, false);
            }
        }
    }

    static void ribbon(VertexConsumer consumer, PoseStack stack, Vec3 start, Vec3 end, Vec3 camera,
                       double halfWidth, float alpha, int layer) {
        Vec3 direction = end.m_82546_(start);
        if (direction.m_82556_() < 0.0000000001) {
            return;
        }
        // Crossing the segment with the vector toward the camera from its midpoint turns the
        // quad's face toward the viewer.
        Vec3 side = direction.m_82537_(camera.m_82546_(start.m_82549_(end).m_82490_(0.5))).m_82541_();
        // A near-zero result means the camera lies on the segment's line; the fallback uses the
        // same helper-axis trick as bolt.
        if (side.m_82556_() < 0.001) {
            Vec3 axis = direction.m_82541_();
            Vec3 fallback = Math.abs(axis.f_82480_) > 0.90 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
            side = axis.m_82537_(fallback).m_82541_();
        }
        Vec3 offset = side.m_82490_(halfWidth);
        // The corners go start−, start+, end+, end−, which keeps the winding of a single quad.
        vertex(consumer, stack, start.m_82546_(offset), alpha, layer);
        vertex(consumer, stack, start.m_82549_(offset), alpha, layer);
        vertex(consumer, stack, end.m_82549_(offset), alpha, layer);
        vertex(consumer, stack, end.m_82546_(offset), alpha, layer);
    }

    static void vertex(VertexConsumer consumer, PoseStack stack, Vec3 point, float alpha, int layer) {
        // Red is always 1. Layer 0 is dark orange, layer 1 amber, and layer 2 or any other value
        // is pale yellow.
        float g = layer == 0 ? 0.57f : layer == 1 ? 0.83f : 0.98f;
        float b = layer == 0 ? 0.05f : layer == 1 ? 0.12f : 0.72f;
        consumer.m_252986_(stack.m_85850_().m_252922_(), (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(1f, g, b, alpha).m_5752_();
    }

    /**
     * Throws if any of nine icon textures does not resolve. It then renders kinds 0–3 at ages 1,
     * 4.5 and 8 of a life of 10 into a fresh 256 KiB buffer and throws on fewer than four vertices
     * or any non-finite position.
     */
    public static void smoke() {
        Minecraft minecraft = Minecraft.m_91087_();
        for (String icon : List.of("absorption", "arc", "leap", "discharge", "capacitor1", "capacitor2", "efficiency", "chain", "flight")) {
            if (minecraft.m_91098_().m_213713_(new ResourceLocation("sbs", "textures/icon/powerplex/" + icon + ".png")).isEmpty()) {
                throw new IllegalStateException("Missing Powerplex icon " + icon);
            }
        }

        for (int kind = 0; kind < 4; ++kind) {
            for (float age : new float[]{1.0f, 4.5f, 8.0f}) {
                BufferBuilder builder = new BufferBuilder(1 << 18);
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                // The vector is about 20.6 long, giving 41 segments. The camera sits at the bolt's
                // tip.
                draw(builder, new PoseStack(), Vec3.f_82478_, new Vec3(0.0, 5.0, 20.0), new Vec3(0.0, 5.0, 20.0),
                        kind, age, 10, 17);
                BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
                if (rendered.m_231198_().f_85734_() < 4) {
                    throw new IllegalStateException("Empty Powerplex arc");
                }
                ByteBuffer data = rendered.m_231196_();
                // Assumes 16 bytes per vertex with the three position floats first, and checks
                // only those.
                for (int offset = 0; offset < data.remaining(); offset += 16) {
                    for (int coordinate = 0; coordinate < 3; ++coordinate) {
                        if (!Float.isFinite(data.getFloat(offset + coordinate * 4))) {
                            throw new IllegalStateException("Invalid lightning geometry");
                        }
                    }
                }
                rendered.m_231200_();
            }
        }
        System.out.println("SKIPZ_POWERPLEX_PASS: nine distinct icons; animated branching arc, impact and leap geometry across animation stages");
    }
}
