package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Builds a 12-segment sludge puddle from flat coloured quads, pushed straight into a
 * caller-supplied vertex consumer under the current pose.
 */
public final class TwiceVisuals {
    /** Draws a flat, lobed sludge puddle whose size and opacity grow with the melt amount. */
    public static void puddle(PoseStack stack, VertexConsumer consumer, float melt, float seed) {
        // Melt 1 gives radius 0.85 and opacity 0.85. Melt 0.5 gives radius 0.6 and opacity 0.7,
        // since the opacity cap is reached near melt 0.61.
        float radius = 0.35f + melt * 0.5f;
        float opacity = Math.min(0.85f, melt * 1.4f);
        for (int segment = 0; segment < 12; segment++) {
            // Each segment spans π/6 (30°), so twelve segments close the circle.
            double a = Math.PI * segment / 6d;
            double b = Math.PI * (segment + 1) / 6d;
            // Only each segment's starting edge is scaled (0.88, 1 or 1.12), which gives the rim
            // its uneven lobes.
            float lobe = 1f + (segment % 3 - 1) * 0.12f;
            float x1 = (float) Math.cos(a) * radius * lobe;
            float z1 = (float) Math.sin(a) * radius * lobe;
            float x2 = (float) Math.cos(b) * radius;
            float z2 = (float) Math.sin(b) * radius;
            // The fourth vertex repeats the centre, so this quad is a pie-slice triangle.
            quad(stack, consumer, 0, 0.012f, 0, x1, 0.012f, z1, x2, 0.012f, z2, 0, 0.012f, 0,
                    0.20f, 0.25f, 0.28f, opacity);
            // A paler rim band from full radius to 0.86, drawn slightly higher at 0.013 so it lies
            // above the fill.
            quad(stack, consumer, x1, 0.013f, z1, x2, 0.013f, z2, x2 * 0.86f, 0.013f, z2 * 0.86f,
                    x1 * 0.86f, 0.013f, z1 * 0.86f, 0.66f, 0.74f, 0.76f, opacity * 0.8f);
        }
    }

    static void quad(PoseStack stack, VertexConsumer consumer, float x1, float y1, float z1,
                     float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4,
                     float z4, float red, float green, float blue, float alpha) {
        // Each vertex is transformed by the top pose matrix, so callers must have pushed any
        // translation or flip before calling.
        for (float[] point : new float[][]{{x1, y1, z1}, {x2, y2, z2}, {x3, y3, z3}, {x4, y4, z4}}) {
            consumer.m_252986_(stack.m_85850_().m_252922_(), point[0], point[1], point[2])
                    .m_85950_(red, green, blue, alpha).m_5752_();
        }
    }
}
