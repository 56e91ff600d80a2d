/*
 * Builds animated line geometry for time-loop markers and effects, sending each segment through
 * line(), which passes it to ScarletClient.line. mark() draws dashed rings, spokes and rising
 * sparks around a point. effect() picks a pattern by kind: three parallel beams for 5, climbing
 * rotating squares for 4, and otherwise expanding bursts at both ends plus arcing strands between
 * them. The age argument, in ticks, drives every animation, and PRISM gives the colour for each
 * ring, orb or strand index.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;
import net.milator.LoopNetwork;

public final class LoopVisuals {
    static final int[] PRISM = {0x8EE9E7, 0xD9A0EC, 0xF2D699};

    static void line(PoseStack stack, VertexConsumer buffer, Vec3 a, Vec3 b, Vec3 camera, double radius, float alpha, int color) {
        ScarletClient.line(stack, buffer, a, b, camera, radius, alpha, color);
    }

    public static void mark(PoseStack stack, VertexConsumer buffer, Vec3 y, Vec3 camera, float age, float alpha) {
        for (int ring = 0; ring < 3; ring++) {
            double radius = 0.57D + ring * 0.12D;
            for (int segment = 0; segment < 36; segment++) {
                // Segments 7 and 8 of every 9 are skipped, leaving four gaps around each ring; the
                // middle ring turns the opposite way.
                if (segment % 9 >= 7) continue;
                double angle = segment * Math.PI / 18D + age * 0.008D * (ring == 1 ? -1D : 1D);
                double next = angle + 0.16534698176788384D;
                line(stack, buffer, y.m_82520_(Math.cos(angle) * radius, 0.025D + ring * 0.014D, Math.sin(angle) * radius),
                        y.m_82520_(Math.cos(next) * radius, 0.025D + ring * 0.014D, Math.sin(next) * radius), camera, 0.013D,
                        alpha * 0.65F, PRISM[ring]);
            }
            // Each ring adds one spoke from the centre to a point whose angle is offset by 2.094
            // rad per ring, on a radius that grows by 0.08 per ring.
            double angle = age * 0.012D + ring * 2.094D;
            Vec3 orb = y.m_82520_(Math.cos(angle) * (0.34D + ring * 0.08D), 0.04D, Math.sin(angle) * (0.34D + ring * 0.08D));
            line(stack, buffer, y.m_82520_(0D, 0.04D, 0D), orb, camera, 0.018D, alpha, PRISM[ring]);
        }
        for (int orb = 0; orb < 9; orb++) {
            double angle = age * 0.018D + orb * 2.4D;
            // Sparks climb 0.01 per tick, staggered 0.17 apart, and wrap back to the base at
            // height 1.7.
            Vec3 at = y.m_82520_(Math.cos(angle) * 0.55D, (age * 0.01D + orb * 0.17D) % 1.7D, Math.sin(angle) * 0.55D);
            line(stack, buffer, at, at.m_82520_(0.04D, 0.16D, 0D), camera, 0.012D, alpha * 0.4F, PRISM[orb % 3]);
        }
    }

    public static void effect(PoseStack stack, VertexConsumer buffer, LoopNetwork.Effect value, Vec3 camera, float age) {
        // life is the 0 to 1 fraction of the duration; pulse is sin(life * π), so with duration
        // 40, age 10 gives life 0.25 and pulse about 0.71, peaking at 1 halfway through.
        float life = Math.max(0F, Math.min(1F, age / value.duration()));
        float pulse = (float) Math.sin(life * Math.PI);
        Vec3 start = value.start();
        Vec3 end = value.end();
        if (value.kind() == 5) {
            for (int i = 0; i < 3; i++) {
                Vec3 offset = new Vec3(Math.sin(i * 2.1D) * 0.045D, Math.cos(i * 2.1D) * 0.045D, 0D);
                line(stack, buffer, start.m_82549_(offset), end.m_82549_(offset), camera, 0.012D, pulse * 0.8F, PRISM[i]);
            }
            return;
        }
        if (value.kind() == 4) {
            for (int orb = 0; orb < 3; orb++) {
                // The squares climb and wrap within the start-to-end height difference, using 0.5
                // when that difference is smaller.
                Vec3 at = start.m_82520_(0D, (age * 0.02D + orb * 0.28D) % Math.max(0.5D, end.f_82480_ - start.f_82480_), 0D);
                for (int spoke = 0; spoke < 4; spoke++) {
                    double angle = spoke * Math.PI / 2D + age * 0.009D;
                    // Each spoke joins two points a quarter turn apart at radius 0.48, so the four
                    // spokes form a square.
                    line(stack, buffer, at.m_82520_(Math.cos(angle) * 0.48D, 0D, Math.sin(angle) * 0.48D),
                            at.m_82520_(Math.cos(angle + Math.PI / 2D) * 0.48D, 0D, Math.sin(angle + Math.PI / 2D) * 0.48D),
                            camera, 0.016D, pulse * 0.6F, PRISM[orb]);
                }
            }
            return;
        }

        for (Vec3 y : new Vec3[]{start, end}) {
            for (int orb = 0; orb < 12; orb++) {
                double angle = orb * Math.PI / 6D + age * 0.011D;
                // Burst radius grows from 0.3 to 1.9 over the effect's life, or to 3.1 for kind 3.
                double radius = 0.3D + life * (value.kind() == 3 ? 2.8D : 1.6D);
                double lift = 0.3D + Math.sin(orb * 2.3D + life * 3F) * 0.7D;
                Vec3 at = y.m_82520_(Math.cos(angle) * radius, lift + 1D, Math.sin(angle) * radius);
                Vec3 glyph = at.m_82520_(Math.cos(angle + 0.8D) * 0.22D, 0.18D + life * 0.2D, Math.sin(angle + 0.8D) * 0.22D);
                Vec3 feet = at.m_82520_(-0.11D, 0.4D, -0.05D);
                int color = PRISM[orb % 3];
                line(stack, buffer, at, glyph, camera, 0.018D, pulse * 0.8F, color);
                line(stack, buffer, glyph, feet, camera, 0.01D, pulse * 0.45F, color);
            }
        }
        // Strands are skipped when the ends nearly coincide (squared distance 0.1 or less) or lie
        // 96 or more blocks apart.
        if (start.m_82557_(end) <= 0.1D || start.m_82557_(end) >= 9216D) return;
        for (int strand = 0; strand < 3; strand++) {
            Vec3 previous = start;
            for (int part = 1; part <= 16; part++) {
                float time = part / 16F;
                // Sixteen segments follow the straight path, raised by sin(time * π) * 0.6 and
                // wound two turns around it; each strand is phase-shifted by 1 rad and lifted a
                // further 0.12.
                Vec3 point = start.m_165921_(end, time).m_82520_(Math.sin(time * Math.PI * 4D + strand) * 0.13D,
                        Math.sin(time * Math.PI) * 0.6D + 0.12D * strand,
                        Math.cos(time * Math.PI * 4D + strand) * 0.13D);
                line(stack, buffer, previous, point, camera, 0.012D, pulse * 0.3F, PRISM[strand]);
                previous = point;
            }
        }
    }
}
