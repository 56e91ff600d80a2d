/*
 * Emits textured quads for a model mapped onto a 64-pixel player skin, through a PoseStack and
 * VertexConsumer. It draws three shapes: boxes that can be rounded toward a sphere or tapered,
 * rectangular tubes swept along a cubic Bézier curve, and a fist built from several boxes. box and
 * path look up pixel rectangles of a Skin through uv and compute corner positions. They pass each
 * quad to quad, which picks the winding and normal sign for the current pose; vertex then writes
 * each corner in white with the given alpha and light.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

public final class PlasticGeometry {
    /**
     * Skin values are the region's top-left pixel (u, v) followed by width, height and depth in
     * pixels, so HEAD's net spans u 0..32 and v 0..16.
     */
    public static final Skin HEAD = new Skin(0, 0, 8, 8, 8);
    public static final Skin HAT = new Skin(32, 0, 8, 8, 8);
    public static final Skin BODY = new Skin(16, 16, 8, 12, 4);
    public static final Skin JACKET = new Skin(16, 32, 8, 12, 4);

    /**
     * Worked case: a left, non-slim arm without the overlay resolves to u 32, v 48, width 4.
     */
    public static Skin arm(boolean left, boolean slim, boolean jacket) {
        return new Skin(left ? (jacket ? 48 : 32) : (jacket ? 40 : 40), left ? (jacket ? 48 : 48) : (jacket ? 32 : 16), slim ? 3 : 4, 12, 4);
    }

    /**
     * Worked case: a right leg without the overlay resolves to u 0, v 16; a left one to u 16, v
     * 48.
     */
    public static Skin leg(boolean left, boolean jacket) {
        return new Skin(left ? (jacket ? 0 : 16) : (jacket ? 0 : 0), left ? 48 : (jacket ? 32 : 16), 4, 12, 4);
    }

    /**
     * Each face is split into segments×segments cells; each cell corner is placed by onFace,
     * deformed by rounded and offset by center, and each cell gets the matching fraction of the
     * face's skin rectangle.
     */
    public static void box(PoseStack stack, VertexConsumer consumer, Vec3 center, Vec3 size, Skin skin,
            double softness, double taper, float phase, int light, float alpha) {
        // An axis under 0.001 draws nothing, which also avoids degenerate quads.
        if (size.f_82479_ < 0.001 || size.f_82480_ < 0.001 || size.f_82481_ < 0.001) return;
        // Rounded or tapered boxes are subdivided so the deformation is visible
        int segments = softness > 0.001 || Math.abs(taper) > 0.001 ? 4 : 1;
        // A flat box emits 6 quads; a soft or tapered one emits 96 (6 faces × 4 × 4).
        for (int face = 0; face < 6; face++) {
            float[] uv = uv(skin, face);
            for (int row = 0; row < segments; row++) {
                for (int col = 0; col < segments; col++) {
                    // Cell bounds are fractions 0..1 across the face; for example, col 1 of 4
                    // spans 0.25 to 0.5.
                    double u0 = col / (double) segments;
                    double v0 = row / (double) segments;
                    double u1 = (col + 1) / (double) segments;
                    double v1 = (row + 1) / (double) segments;
                    // Fractions are remapped to -1..1, with v flipped so that row 0 lies at the +1
                    // edge.
                    Vec3 p00 = center.m_82549_(rounded(onFace(face, u0 * 2 - 1, 1 - v0 * 2), size, softness, taper, phase));
                    Vec3 p10 = center.m_82549_(rounded(onFace(face, u1 * 2 - 1, 1 - v0 * 2), size, softness, taper, phase));
                    Vec3 p11 = center.m_82549_(rounded(onFace(face, u1 * 2 - 1, 1 - v1 * 2), size, softness, taper, phase));
                    Vec3 p01 = center.m_82549_(rounded(onFace(face, u0 * 2 - 1, 1 - v1 * 2), size, softness, taper, phase));
                    // Texture coordinates reuse the same fractions, so each cell samples its own
                    // sub-rectangle of the face region.
                    float uu0 = (float) (uv[0] + (uv[2] - uv[0]) * u0);
                    float vv0 = (float) (uv[1] + (uv[3] - uv[1]) * v0);
                    float uu1 = (float) (uv[0] + (uv[2] - uv[0]) * u1);
                    float vv1 = (float) (uv[1] + (uv[3] - uv[1]) * v1);
                    quad(stack, consumer, p00, p10, p11, p01, uu0, vv0, uu1, vv1, light, alpha);
                }
            }
        }
    }

    /**
     * Samples slices+1 evenly spaced t values from 0 to 1 inclusive; a slices of 0 leaves one
     * point, so path draws nothing.
     */
    public static void tube(PoseStack stack, VertexConsumer consumer, Curve curve, Skin skin, int slices,
            double tentacleSway, float phase, double inflate, int light, float alpha) {
        List<Vec3> points = new ArrayList<>(slices + 1);
        for (int i = 0; i <= slices; i++) points.add(point(curve, i / (double) slices, tentacleSway, phase));
        path(stack, consumer, points, skin, curve.width, curve.depth, inflate, light, alpha);
    }

    /**
     * The inner control points sit at 33% and 67% of the straight start-end segment, each shifted
     * by bend, so a zero bend yields a straight line.
     */
    public static Curve curve(Vec3 start, Vec3 end, Vec3 bend, double width, double depth) {
        return new Curve(start, start.m_165921_(end, 0.33).m_82549_(bend), start.m_165921_(end, 0.67).m_82549_(bend), end,
                width, depth);
    }

    /**
     * Extrudes a rectangle along the polyline: a ring is built at each point, consecutive rings
     * are joined by four side quads, and both ends get caps. Nothing is drawn for fewer than two
     * points or a width or depth under 0.001.
     */
    public static void path(PoseStack stack, VertexConsumer consumer, List<Vec3> points, Skin skin, double startWidth,
            double startDepth, double inflate, int light, float alpha) {
        if (points.size() < 2 || startWidth < 0.001 || startDepth < 0.001) return;
        double length = 0;
        // The total length turns the running distance into t; the 1e-6 floor keeps coincident
        // points from dividing by zero.
        for (int i = 1; i < points.size(); i++) length += points.get(i - 1).m_82554_(points.get(i));
        length = Math.max(length, 1.0E-6);
        // The first ring has no previous side, so ring chooses a default reference.
        Ring start = ring(points.get(0), points.get(1).m_82546_(points.get(0)), null, startWidth, startDepth, inflate);
        Ring last = start;
        double run = 0;
        for (int i = 1; i < points.size(); i++) {
            double t0 = run / length;
            run += points.get(i - 1).m_82554_(points.get(i));
            double t = run / length;
            // Direction runs from the previous point to the next (the last point is clamped),
            // which averages the bend at each joint.
            Vec3 direction = points.get(Math.min(points.size() - 1, i + 1)).m_82546_(points.get(i - 1));
            // The section narrows by up to 12% at mid-length, where sin(πt) is 1 at t 0.5, and is
            // back to full size at both ends.
            double width = startWidth * (1.0 - 0.12 * Math.sin(t * Math.PI));
            double depth = startDepth * (1.0 - 0.12 * Math.sin(t * Math.PI));
            // Passing the previous side as reference keeps consecutive rings from twisting.
            Ring next = ring(points.get(i), direction, last.side, width, depth, inflate);
            for (int side = 0; side < 4; side++) {
                // Only the horizontal u range comes from uv; v spans the height strip in
                // proportion to arc length.
                float[] uv = uv(skin, side);
                quad(stack, consumer, last.corners[side], last.corners[(side + 1) % 4],
                        next.corners[(side + 1) % 4], next.corners[side], uv[0], (float) (skin.v + skin.d + skin.h * t0),
                        uv[2], (float) (skin.v + skin.d + skin.h * t), light, alpha);
            }
            last = next;
        }
        // The corners are reversed so this cap faces away from the end cap; it samples the
        // top-face area.
        quad(stack, consumer, start.corners[3], start.corners[2], start.corners[1], start.corners[0],
                skin.u + skin.d, skin.v, skin.u + skin.d + skin.w, skin.v + skin.d, light, alpha);
        // The end cap samples the bottom-face area, with v running from v+d back to v as in uv's
        // face 5.
        quad(stack, consumer, last.corners[0], last.corners[1], last.corners[2], last.corners[3],
                skin.u + skin.d + skin.w, skin.v + skin.d, skin.u + skin.d + 2 * skin.w, skin.v, light, alpha);
    }

    /**
     * Draws a palm box, four knuckle boxes and a thumb box, all at alpha 1.
     */
    public static void fist(PoseStack stack, VertexConsumer consumer, Vec3 center, Skin skin, double scale,
            float phase, int light, boolean forward) {
        // The region is shifted 8 pixels down and limited to 4 pixels of height.
        Skin blockSkin = new Skin(skin.u, skin.v + 8, skin.w, 4, skin.d);
        box(stack, consumer, center, new Vec3(scale, scale * 0.82, scale * 0.8), blockSkin, 0.13, 0, phase, light, 1f);
        for (int i = 0; i < 4; i++) {
            // Knuckle x offsets are -0.33, -0.11, 0.11 and 0.33 times scale; forward pushes them
            // further toward -z and makes them taller.
            double offset = (i - 1.5) * scale * 0.22;
            Vec3 knuckle = center.m_82520_(offset, scale * 0.15, -scale * (forward ? 0.57 : 0.35));
            box(stack, consumer, knuckle, new Vec3(scale * 0.20, scale * (forward ? 0.50 : 0.34), scale * 0.27), blockSkin, 0.10, 0, phase, light, 1f);
        }
        // The thumb sits half a scale toward +x and slightly lower.
        box(stack, consumer, center.m_82520_(scale * 0.50, -scale * 0.20, 0), new Vec3(scale * 0.26, scale * 0.38, scale * 0.35), blockSkin, 0.10, 0, phase, light, 1f);
    }

    /**
     * Lerping the unit-cube point toward its normalized form moves it toward the unit sphere
     * (softness 1 gives a sphere), then the result is scaled by half the size per axis. Example:
     * corner (1,1,1) at softness 0.5 becomes about 0.789 per axis before scaling.
     */
    static Vec3 rounded(Vec3 direction, Vec3 size, double softness, double taper, float phase) {
        Vec3 pos = direction.m_165921_(direction.m_82541_(), softness).m_82542_(size.f_82479_ / 2, size.f_82480_ / 2, size.f_82481_ / 2);
        // The x and y offsets both vanish at z = -1, so the front face stays put while the rest
        // shifts with z and phase.
        if (taper != 0) {
            double d = (direction.f_82481_ + 1) * 2.2 + phase * 0.11;
            pos = pos.m_82520_((Math.sin(d) - Math.sin(phase * 0.11)) * taper, Math.sin((direction.f_82481_ + 1) * 2.7) * taper * 0.16, 0);
        }
        return pos;
    }

    /**
     * The sway amplitude sin(πt) is zero at both ends; the angle makes four full turns over t,
     * drifting slowly with phase.
     */
    static Vec3 point(Curve curve, double t, double tentacleSway, float phase) {
        Vec3 point = curve.at(t);
        if (tentacleSway != 0) {
            double side = Math.sin(Math.PI * t) * tentacleSway;
            double angle = t * Math.PI * 8 + phase * 0.04;
            point = point.m_82520_(Math.cos(angle) * side, 0, Math.sin(angle) * side);
        }
        return point;
    }

    /**
     * side is the reference with its component along the axis removed, and up is axis × side. A
     * zero tangent falls back to -y, and a reference parallel to the axis is replaced by +y or +z.
     */
    static Ring ring(Vec3 center, Vec3 tangent, Vec3 reference, double width, double depth, double inflate) {
        Vec3 axis = tangent.m_82556_() < 1.0E-9 ? new Vec3(0, -1, 0) : tangent.m_82541_();
        Vec3 ref = reference == null ? (Math.abs(axis.f_82479_) > 0.92 ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0)) : reference;
        Vec3 side = ref.m_82546_(axis.m_82490_(ref.m_82526_(axis)));
        if (side.m_82556_() < 1.0E-8) {
            Vec3 newRef = Math.abs(axis.f_82481_) > 0.8 ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
            side = newRef.m_82546_(axis.m_82490_(newRef.m_82526_(axis)));
        }
        side = side.m_82541_();
        Vec3 up = axis.m_82537_(side).m_82541_();
        // The 0.003 floor stops a negative inflate from collapsing or inverting the ring.
        double w = Math.max(0.003, width / 2 + inflate);
        double h = Math.max(0.003, depth / 2 + inflate);
        // The corners go around the rectangle in order, so path can pair corner k with corner k+1.
        return new Ring(new Vec3[]{
                center.m_82546_(side.m_82490_(w)).m_82546_(up.m_82490_(h)),
                center.m_82549_(side.m_82490_(w)).m_82546_(up.m_82490_(h)),
                center.m_82549_(side.m_82490_(w)).m_82549_(up.m_82490_(h)),
                center.m_82546_(side.m_82490_(w)).m_82549_(up.m_82490_(h))
        }, side);
    }

    /**
     * Maps face 0..5 to z -1, x +1, z +1, x -1, y +1 and y -1 on the cube [-1,1]³; side faces put
     * v on y.
     */
    static Vec3 onFace(int face, double u, double v) {
        return switch (face) {
            case 0 -> new Vec3(u, v, -1);
            case 1 -> new Vec3(1, v, u);
            case 2 -> new Vec3(-u, v, 1);
            case 3 -> new Vec3(-1, v, -u);
            case 4 -> new Vec3(u, 1, v);
            default -> new Vec3(u, -1, -v);
        };
    }

    /**
     * Returns {u0, v0, u1, v1} in skin pixels; the side strip runs face 3, 0, 1, 2 from left to
     * right. Example: face 0 of HEAD is 8, 8, 16, 16.
     */
    static float[] uv(Skin skin, int face) {
        return switch (face) {
            case 0 -> new float[]{skin.u + skin.d, skin.v + skin.d, skin.u + skin.d + skin.w, skin.v + skin.d + skin.h};
            case 1 -> new float[]{skin.u + skin.d + skin.w, skin.v + skin.d, skin.u + skin.d + skin.w + skin.d, skin.v + skin.d + skin.h};
            case 2 -> new float[]{skin.u + 2 * skin.d + skin.w, skin.v + skin.d, skin.u + 2 * skin.d + 2 * skin.w, skin.v + skin.d + skin.h};
            case 3 -> new float[]{skin.u, skin.v + skin.d, skin.u + skin.d, skin.v + skin.d + skin.h};
            case 4 -> new float[]{skin.u + skin.d, skin.v, skin.u + skin.d + skin.w, skin.v + skin.d};
            // The bottom's v range is reversed: its first row lies on the front edge (z = -1), which
            // Minecraft's cube maps to v + d.
            default -> new float[]{skin.u + skin.d + skin.w, skin.v + skin.d, skin.u + skin.d + 2 * skin.w, skin.v};
        };
    }

    /**
     * The normal is the cross product of edge a→b and edge a→d, with +y as the fallback for a
     * degenerate quad.
     */
    static void quad(PoseStack stack, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            float u0, float v0, float u1, float v1, int light, float alpha) {
        Vec3 normal = b.m_82546_(a).m_82537_(d.m_82546_(a));
        normal = normal.m_82556_() < 1.0E-10 ? new Vec3(0, 1, 0) : normal.m_82541_();
        // A mirrored pose reverses the winding order
        boolean flip = stack.m_85850_().m_252922_().determinant() < 0;
        // The normal is negated only when the position and normal matrices disagree in determinant
        // sign.
        if (flip != (stack.m_85850_().m_252943_().determinant() < 0)) normal = normal.m_82490_(-1);
        vertex(stack, consumer, a, normal, u0, v0, light, alpha);
        if (flip) {
            vertex(stack, consumer, d, normal, u0, v1, light, alpha);
            vertex(stack, consumer, c, normal, u1, v1, light, alpha);
            vertex(stack, consumer, b, normal, u1, v0, light, alpha);
        } else {
            vertex(stack, consumer, b, normal, u1, v0, light, alpha);
            vertex(stack, consumer, c, normal, u1, v1, light, alpha);
            vertex(stack, consumer, d, normal, u0, v1, light, alpha);
        }
    }

    /**
     * UVs are divided by 64, turning skin pixels into the 0..1 range of a 64-pixel texture; the
     * color is white with the given alpha.
     */
    static void vertex(PoseStack stack, VertexConsumer consumer, Vec3 pos, Vec3 normal, float u, float v,
            int light, float alpha) {
        consumer.m_252986_(stack.m_85850_().m_252922_(), (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(1f, 1f, 1f, alpha)
                .m_7421_(u / 64.0f, v / 64.0f)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(stack.m_85850_().m_252943_(), (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
                .m_5752_();
    }

    /**
     * at evaluates the cubic Bézier in Bernstein form: t 0 gives a, t 1 gives d, and t 0.5 gives
     * (a + 3b + 3c + d) / 8.
     */
    public record Curve(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double width, double depth) {
        public Vec3 at(double t) {
            double it = 1 - t;
            return a.m_82490_(it * it * it).m_82549_(b.m_82490_(3 * it * it * t)).m_82549_(c.m_82490_(3 * it * t * t)).m_82549_(d.m_82490_(t * t * t));
        }

        /**
         * Alpha 0 returns this curve's values and alpha 1 returns other's, for the points and the
         * section size alike.
         */
        public Curve mix(Curve other, double alpha) {
            return new Curve(a.m_165921_(other.a, alpha), b.m_165921_(other.b, alpha), c.m_165921_(other.c, alpha),
                    d.m_165921_(other.d, alpha), width + (other.width - width) * alpha, depth + (other.depth - depth) * alpha);
        }

        /**
         * Width follows |x| and depth follows |z|; y scaling leaves the section unchanged.
         */
        public Curve scale(double x, double y, double z) {
            return new Curve(a.m_82542_(x, y, z), b.m_82542_(x, y, z), c.m_82542_(x, y, z),
                    d.m_82542_(x, y, z), width * Math.abs(x), depth * Math.abs(z));
        }
    }

    /**
     * The side vector is kept so that the next ring can use it as its reference.
     */
    record Ring(Vec3[] corners, Vec3 side) {
    }

    public record Skin(float u, float v, float w, float h, float d) {
    }
}
