/*
 * Builds translucent ice geometry from four-vertex faces written into a caller-supplied
 * VertexConsumer. face is the only method that emits vertices. shard makes a pointed crystal from
 * four face calls, and cage combines shards, sloped bands and ShowtimeClient sparkles. geometry
 * picks a pattern from an IcemanNetwork.Frame's kind and sets its size and opacity from clientAge.
 * No state is kept between calls, so every animation frame is recomputed from its arguments.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;
import net.milator.IcemanNetwork;

public final class IcemanEffects {
    /** Emits one coloured vertex per point, positioned relative to the camera. */
    static void face(PoseStack stack, VertexConsumer consumer, Vec3 camera, int rgb, float alpha, Vec3... points) {
        for (Vec3 point : points) {
            Vec3 relative = point.m_82546_(camera);
            consumer.m_252986_(stack.m_85850_().m_252922_(), (float) relative.f_82479_, (float) relative.f_82480_,
                            (float) relative.f_82481_)
                    .m_85950_(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f,
                            alpha).m_5752_();
        }
    }
    /** Procedural crystal shard built from four quads meeting at a tip. */
    public static void shard(PoseStack stack, VertexConsumer consumer, Vec3 base, Vec3 camera,
                             double radius, double height, float alpha, float yaw) {
        Vec3[] ring = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2 + yaw;
            ring[i] = base.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
        }
        // The tip is shifted by a fifth of the radius on x, so the crystal leans instead of rising
        // from the centre of its base.
        Vec3 tip = base.m_82520_(radius * 0.2, height, 0);
        int[] colors = {0xE4FBFF, 0x81C9E6, 0xA8E6F7, 0xF4FFFF};
        for (int i = 0; i < 4; i++) {
            // Each side joins corner i, corner (i + 1) % 4 and the tip twice; at i = 3 the index
            // wraps to corner 0, which closes the ring.
            face(stack, consumer, camera, colors[i], alpha, ring[i], ring[(i + 1) % 4], tip, tip);
        }
    }
    /** A four-cornered translucent cage of shards, bands and sparkles. */
    public static void cage(PoseStack stack, VertexConsumer consumer, Vec3 base, Vec3 camera,
                            double half, double height, float alpha, float seed) {
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2 + Math.PI / 4;
            // Corner shards sit at 45, 135, 225 and 315 degrees and are dipped 0.04; odd indices
            // get 1.05 of height and even ones 0.85.
            shard(stack, consumer, base.m_82520_(Math.cos(angle) * half, -.04, Math.sin(angle) * half),
                    camera, half * .35, height * (.85 + i % 2 * .2), alpha, .3f + i);
        }
        for (int i = 0; i < 3; i++) {
            // Bands start at 0.18, 0.43 and 0.68 of height, and the c and d corners are raised a
            // further 0.17 of height, so each band slopes across the cage at a fifth of its alpha.
            double y = height * (.18 + i * .25);
            Vec3 a = base.m_82520_(-half, y, -half), b = base.m_82520_(half, y, -half);
            Vec3 c = base.m_82520_(half, y + height * .17, half), d = base.m_82520_(-half, y + height * .17, half);
            face(stack, consumer, camera, 0xB5EEFF, alpha * .20f, a, b, c, d);
        }
        for (int i = 0; i < 7; i++) {
            // Seven sparkles step 2.4 radians apart on a circle 1.25 times half and drift with
            // seed; i % 4 cycles their heights through 0, 0.25, 0.5 and 0.75 of height.
            double angle = i * 2.4 + seed * .015;
            Vec3 look = base.m_82520_(Math.cos(angle) * half * 1.25, height * (i % 4) / 4.0,
                    Math.sin(angle) * half * 1.25);
            ShowtimeClient.spark(stack, consumer, look, camera, .035, alpha * .8f, 0xE0FAFF);
        }
    }
    /** Animated ice geometry for a network frame, chosen by the frame's kind. */
    public static void geometry(PoseStack stack, VertexConsumer consumer, IcemanNetwork.Frame frame,
                                Vec3 camera, float clientAge) {
        // With 30 ticks at clientAge 12, progress is 0.4 and fade is 0.6^1.2, about 0.54; fade
        // reaches 0 once progress hits 1.
        float progress = Math.min(1f, clientAge / frame.ticks());
        float fade = (float) Math.pow(1f - progress, 1.2);
        Vec3 from = frame.from(), to = frame.to();
        switch (frame.kind()) {
            // Kinds 0 and 4 draw the same beam, and kind 4 only uses thicker lines and larger
            // shards.
            case 0, 4 -> {
                Vec3 direction = to.m_82546_(from);
                Vec3 side = direction.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                Vec3 last = from;
                for (int i = 1; i <= 16; i++) {
                    double t = i / 16.0;
                    // The wobble is multiplied by sin(t * PI), which is zero at t = 1, so the last
                    // segment ends without a sideways offset.
                    Vec3 point = from.m_165921_(to, t).m_82549_(side.m_82490_(Math.sin(t * 17 - clientAge * .7) * .04 * Math.sin(t * Math.PI)));
                    ShowtimeClient.line(stack, consumer, last, point, camera,
                            frame.kind() == 4 ? .035 : .025, fade * .55f, 0x91DCF1);
                    last = point;
                }
                for (int i = 0; i < 9; i++) {
                    // Adding progress * 1.7 and wrapping with % 1.0 streams shards along the beam;
                    // at i = 8 and progress 0.5 the position is 0.88 + 0.85 = 1.73, which wraps to
                    // 0.73.
                    Vec3 point = from.m_165921_(to, (i * .11 + progress * 1.7) % 1.0)
                            .m_82549_(side.m_82490_(Math.sin(i * 2.4 + clientAge * .3) * 0.1));
                    shard(stack, consumer, point, camera, frame.kind() == 4 ? .11 : .04,
                            frame.kind() == 4 ? .37 : .12, fade, clientAge * .1f + i);
                }
                ShowtimeClient.spark(stack, consumer, to, camera, .16 * fade + .03, fade, 0xF1FFFF);
            }
            case 1 -> {
                for (int i = 0; i < 24; i++) {
                    double angle = i * 2.39996;
                    Vec3 point = from.m_82520_(Math.cos(angle) * progress * 7, Math.sin(i * 3.1) * progress * 2 - .3,
                            Math.sin(angle) * progress * 7);
                    // Shards fly out to radius 7 while shrinking from 0.085 to 0.015; angle is
                    // positive for every i above 0, so the yaw equals the angle.
                    shard(stack, consumer, point, camera, .07 * (1 - progress) + .015,
                            .26 * (1 - progress) + .04, fade, angle > 0 ? (float) angle : 0);
                }
                ShowtimeClient.ring(stack, consumer, from.m_82520_(0, -.6, 0), camera, progress * 8, fade, 0xB5EDFF, clientAge * .02);
            }
            case 2, 7 -> {
                for (int i = 0; i < 10; i++) {
                    double angle = i * Math.PI / 5;
                    Vec3 point = from.m_82520_(Math.cos(angle) * (.5 + progress), -.7, Math.sin(angle) * (.5 + progress));
                    shard(stack, consumer, point, camera, .12 * fade, .5 + progress, fade * .75f, i);
                }
            }
            case 3 -> {
                // Opacity ramps in over the first 15 ticks and out over the last 20: with 200
                // ticks, clientAge 60 gives 1 and clientAge 190 gives 10 / 20 = 0.5.
                float edge = Math.min(1f, Math.min(clientAge / 15f, (frame.ticks() - clientAge) / 20f));
                for (int i = 0; i < 64; i++) {
                    double angle = i * 2.39996 + clientAge * .025;
                    double radius = 1.0 + i % 11 * .63;
                    // Java's % keeps a negative dividend's sign, so adding 3.5 and taking % 3.5
                    // again keeps rise in 0 to 3.5; at i = 0 and clientAge 60, -3 becomes 0.5.
                    double rise = ((i * .73 - clientAge * .05) % 3.5 + 3.5) % 3.5;
                    Vec3 point = from.m_82520_(Math.cos(angle) * radius, rise, Math.sin(angle) * radius);
                    ShowtimeClient.spark(stack, consumer, point, camera, .025 + i % 3 * .015, edge * .8f, 0xE3F8FF);
                    if (i % 8 == 0) ShowtimeClient.line(stack, consumer, point, point.m_82520_(-.2, -.15, .08),
                            camera, .008, edge * .4f, 0x9CDAEF);
                }
                for (int i = 0; i < 10; i++) {
                    double angle = i * Math.PI / 5 + clientAge * .025;
                    Vec3 point = from.m_82520_(Math.cos(angle) * 6.7, -.2, Math.sin(angle) * 6.7);
                    shard(stack, consumer, point, camera, .16, .5 + Math.sin(clientAge * .08 + i) * .12, edge * .6f, i);
                }
            }
            case 5 -> {
                for (int i = 0; i < 18; i++) {
                    double angle = i * 2.39996 + clientAge * .04;
                    // The spiral tightens from radius 0.8 to 0.3 while climbing to 1.8 as progress
                    // reaches 1.
                    double radius = .8 - progress * .5;
                    Vec3 point = from.m_82520_(Math.cos(angle) * radius, progress * 1.8 + Math.sin(i) * .15,
                            Math.sin(angle) * radius);
                    shard(stack, consumer, point, camera, .045, .12, fade, (float) angle);
                }
            }
            case 6 -> {
                ShowtimeClient.ring(stack, consumer, from.m_82520_(0, .1, 0), camera, progress * 5, fade, 0xC6F4FF, 0.0);
                for (int i = 0; i < 12; i++) {
                    double angle = i * Math.PI / 6;
                    Vec3 point = from.m_82520_(Math.cos(angle) * progress * 4, .05, Math.sin(angle) * progress * 4);
                    shard(stack, consumer, point, camera, .07, .18, fade, i);
                }
            }
            default -> {
            }
        }
    }
}
