/*
 * Draws translucent coloured effect geometry around a point. `color` maps an effect name to an RGB
 * triple. `draw` picks a pattern for that name and builds it from `arc`, `beam`, `line`, `pixel`
 * and `shell`, all of which end in `quad`. `quad` writes four vertices into the caller's
 * `VertexConsumer` through the `PoseStack`'s current matrix. Opacity comes from age and duration:
 * it fades in over the first 4 age units and out over the last 6, and reduced mode dims
 * long-lasting effects further.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

final class PeacemakerVisuals {
    /**
     * Unlisted names, such as "sonic_boom" and "human_torpedo", get the default light blue. Each
     * call returns a fresh array.
     */
    static float[] color(String name) {
        return switch (name) {
            case "screwdriver" -> new float[]{0.35F, 0.78F, 1.0F};
            case "underwater_world" -> new float[]{0.24F, 0.9F, 0.8F};
            case "anti_gravity" -> new float[]{0.65F, 0.52F, 1.0F};
            case "itchy_ban", "torpedo_impact", "bound_target", "bound_for_good" -> new float[]{1.0F, 0.65F, 0.22F};
            case "scabies_for_all" -> new float[]{0.6F, 0.72F, 0.28F};
            default -> new float[]{0.35F, 0.78F, 1.0F};
        };
    }

    /**
     * Corners are emitted in argument order, so callers must pass them in order around the quad.
     * Alpha is clamped to [0,1], so callers can pass products like fade * 0.7 without range
     * checks.
     */
    static void quad(PoseStack s, VertexConsumer b, Vec3 a, Vec3 c, Vec3 d, Vec3 e, float[] col, float alpha) {
        for (Vec3 p : new Vec3[]{a, c, d, e}) {
            b.m_252986_(s.m_85850_().m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_85950_(col[0], col[1], col[2], Math.max(0, Math.min(1, alpha))).m_5752_();
        }
    }

    static void line(PoseStack s, VertexConsumer b, Vec3 eye, Vec3 a, Vec3 c, double width, float[] col, float alpha) {
        Vec3 side = c.m_82546_(a).m_82537_(eye.m_82546_(a)).m_82541_().m_82490_(width);
        // The ends are shifted by plus and minus `side`, giving a strip of total width 2 × width
        // around the segment. Corners are ordered a+, a−, c−, c+, which walks the outline.
        quad(s, b, a.m_82549_(side), a.m_82546_(side), c.m_82546_(side), c.m_82549_(side), col, alpha);
    }

    static void beam(PoseStack s, VertexConsumer b, Vec3 eye, Vec3 a, Vec3 c, double width, float[] col, float alpha) {
        // Three layered passes: a wide halo (3× width, 10% alpha), the body (70%), and a thin
        // near-white core at full alpha. For width 0.012 the half-widths are 0.036, 0.012 and
        // about 0.0034.
        line(s, b, eye, a, c, width * 3, col, alpha * 0.1F);
        line(s, b, eye, a, c, width, col, alpha * 0.7F);
        line(s, b, eye, a, c, width * 0.28, new float[]{0.88F, 0.96F, 1}, alpha);
    }

    /**
     * Gives a point on a horizontal circle at height y. Angle 0 lies on +x and increases toward
     * +z.
     */
    static Vec3 point(double radius, double y, double angle) {
        return new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    static void arc(PoseStack s, VertexConsumer b, Vec3 eye, double radius, double y, double a0, double sweep, float[] col, float alpha, double width) {
        // Uses eight segments per radian, with a minimum of two. A full turn of 2π gives (int)
        // 50.27 = 50 segments; a sweep of 0.5 gives 4. A negative sweep runs backwards with the
        // same count.
        int segs = Math.max(2, (int) (Math.abs(sweep) * 8));
        Vec3 prev = point(radius, y, a0);
        for (int i = 1; i <= segs; i++) {
            Vec3 cur = point(radius, y, a0 + sweep * i / segs);
            beam(s, b, eye, prev, cur, width, col, alpha);
            prev = cur;
        }
    }

    /**
     * Two crossed squares of half-size r, one in the xy plane and one in the yz plane.
     */
    static void pixel(PoseStack s, VertexConsumer b, Vec3 c, double r, float[] col, float alpha) {
        quad(s, b, c.m_82520_(-r, -r, 0), c.m_82520_(r, -r, 0), c.m_82520_(r, r, 0), c.m_82520_(-r, r, 0), col, alpha);
        quad(s, b, c.m_82520_(0, -r, -r), c.m_82520_(0, r, -r), c.m_82520_(0, r, r), c.m_82520_(0, -r, r), col, alpha);
    }

    /**
     * Gives an ellipsoid point. la runs from −π/2 at the bottom to π/2 at the top, lo is the
     * longitude, rx the horizontal radius and ry the vertical radius.
     */
    static Vec3 shell(double la, double lo, double rx, double ry) {
        return new Vec3(Math.cos(la) * Math.cos(lo) * rx, Math.sin(la) * ry, Math.cos(la) * Math.sin(lo) * rx);
    }

    static void shield(PoseStack s, VertexConsumer b, Vec3 eye, float age, float alpha) {
        float[] c = color("screwdriver");
        double rx = 0.8;
        double ry = 1.12;
        // Six latitude bands by twelve longitude cells, each π/6 wide, cover the whole ellipsoid.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 12; j++) {
                double la0 = -Math.PI / 2 + i * Math.PI / 6;
                double la1 = la0 + Math.PI / 6;
                double lo0 = j * Math.PI / 6;
                Vec3 a = shell(la0, lo0, rx, ry);
                Vec3 bb = shell(la1, lo0, rx, ry);
                Vec3 cc = shell(la1, lo0 + Math.PI / 6, rx, ry);
                Vec3 d = shell(la0, lo0 + Math.PI / 6, rx, ry);
                Vec3 center = a.m_82549_(bb).m_82549_(cc).m_82549_(d).m_82490_(0.25);
                double facing = Math.abs(center.m_82541_().m_82526_(eye.m_82546_(center).m_82541_()));
                // Cell alpha is alpha × (0.012 + (1 − facing)³ × 0.14), with facing non-negative
                // because of `Math.abs`. At facing 0.5 this is 0.012 + 0.125 × 0.14 = 0.0295, and
                // cells with facing near 0 reach about 0.152.
                quad(s, b, a, bb, cc, d, c, alpha * (float) (0.012 + Math.pow(1 - facing, 3) * 0.14));
                // Highlights one diagonal stripe of cells, which advances every 6 age units and
                // cycles every 24. At age 13, (int)(13/6) = 2, so cells with (i+j) % 4 == 2 get
                // the two short strokes.
                if ((i + j) % 4 == ((int) (age / 6) % 4)) {
                    beam(s, b, eye, a.m_165921_(bb, 0.2), a.m_165921_(bb, 0.7), 0.006, c, alpha * 0.45F);
                    beam(s, b, eye, bb.m_165921_(cc, 0.1), bb.m_165921_(cc, 0.6), 0.006, c, alpha * 0.3F);
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            // Three arcs at heights −0.6, 0 and 0.6, 2.1 radians apart. Each sweeps 0.9 radians
            // and turns 0.02 radians per age unit.
            arc(s, b, eye, 0.78, -0.6 + i * 0.6, age * 0.02 + i * 2.1, 0.9, c, alpha * 0.55F, 0.008);
        }
    }

    static void draw(String effect, PoseStack s, VertexConsumer baseBuffer, Vec3 eye, float age, int duration, boolean reduced, Vec3 look) {
        float[] c = color(effect);
        float life = (float) duration;
        // Example: with duration 40 and age 37, fade = 3/6 = 0.5. Once age reaches duration, fade
        // clamps to 0.
        float fade = Math.max(0, Math.min(1, (life - age) / 6));
        float grow = Math.min(1, age / 4);
        // Only effects listed in `SetLike.sustained` are cut to 12% in reduced mode.
        if (reduced && SetLike.sustained(effect)) {
            fade *= 0.12F;
        }
        switch (effect) {
            case "screwdriver" -> shield(s, baseBuffer, eye, age, fade * grow);
            case "sonic_boom" -> {
                // For the first 8 age units, three small swirls widen by 0.025 per unit. After
                // that, rings travel outward.
                if (age < 8) {
                    for (int i = 0; i < 3; i++) {
                        arc(s, baseBuffer, eye, 0.12 + age * 0.025 + i * 0.04, 0.65, age * 0.15 + i * 2.1, 1.4, c, grow, 0.012);
                    }
                } else {
                    // Travel grows by 0.8 per unit and caps at 12 from age 22. At age 12, travel
                    // is 4.0.
                    double travel = Math.min(12, (age - 7) * 0.8);
                    for (int i = 0; i < 3; i++) {
                        // Three trailing rings sit 0.28 apart, each 23% dimmer than the one
                        // before. `Math.max` keeps every radius at 0.1 or more while travel is
                        // still small.
                        arc(s, baseBuffer, eye, Math.max(0.1, travel - i * 0.28), -0.85 + i * 0.18, 0, Math.PI * 2, c, fade * (1 - i * 0.23F), 0.025);
                    }
                    for (int i = 0; i < 16; i++) {
                        double a = i * Math.PI / 8;
                        Vec3 p = point(travel * 0.95, -0.75 + Math.sin(i * 2.4) * 0.15, a);
                        beam(s, baseBuffer, eye, p, p.m_82520_(Math.cos(a) * 0.4, 0.08, Math.sin(a) * 0.4), 0.016, c, fade * 0.5F);
                        pixel(s, baseBuffer, point(travel * 0.9, -0.8, a + 0.1), 0.045, new float[]{0.7F, 0.74F, 0.75F}, fade * 0.5F);
                    }
                }
            }
            case "bound_for_good" -> {
                // The radius eases out from 0 to 10 over the duration. At half the duration it is
                // 10 × (1 − 0.25) = 7.5.
                double travel = 10 * (1 - Math.pow(1 - Math.min(1, age / (float) duration), 2));
                for (int i = 0; i < 8; i++) {
                    arc(s, baseBuffer, eye, travel, -0.9, i * Math.PI / 4, 0.5, c, fade, 0.018);
                }
            }
            case "bound_target" -> {
                for (int i = 0; i < 2; i++) {
                    double h = i == 0 ? -0.65 : 0;
                    double r = i == 0 ? 0.38 : 0.52;
                    for (int j = 0; j < 8; j++) {
                        beam(s, baseBuffer, eye, point(r, h, j * Math.PI / 4), point(r, h, (j + 1) * Math.PI / 4), 0.012, c, fade * 0.8F);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    Vec3 p = point(0.5, -0.05, i * Math.PI / 2);
                    beam(s, baseBuffer, eye, p, p.m_82520_(0, -0.8, 0), 0.012, c, fade * 0.7F);
                    pixel(s, baseBuffer, p.m_82520_(0, -0.8, 0), 0.035, c, fade);
                }
            }
            case "anti_gravity" -> {
                for (int r = 0; r < 3; r++) {
                    for (int n = 0; n < 3; n++) {
                        arc(s, baseBuffer, eye, 0.5 + r * 0.06, -0.85 + r * 0.12, n * 2.1 + age * 0.025, 1.1, c, fade * 0.7F, 0.012);
                    }
                }
                for (int i = 0; i < 8; i++) {
                    // Sparks rise 0.04 per unit and wrap within −0.8..0.8. The 2.399-radian step
                    // between sparks spreads them around the circle without lining them up.
                    double y = (age * 0.04 + i * 0.2) % 1.6 - 0.8;
                    Vec3 p = point(0.55, y, i * 2.399);
                    beam(s, baseBuffer, eye, p, p.m_82520_(0, 0.15, 0), 0.012, c, fade * 0.5F);
                }
            }
            case "underwater_world" -> {
                for (int i = 0; i < 8; i++) {
                    Vec3 p = point(0.5 + Math.sin(age * 0.05 + i) * 0.04, (age * 0.018 + i * 0.31) % 1.8 - 0.9, i * 2.399);
                    pixel(s, baseBuffer, p, 0.025 + i % 3 * 0.01, c, fade * 0.65F);
                }
                for (int i = 0; i < 2; i++) {
                    arc(s, baseBuffer, eye, 0.43, -0.25 + i * 0.4, age * 0.012 + i * Math.PI, 1.2, c, fade * 0.4F, 0.008);
                }
            }
            case "human_torpedo" -> {
                Vec3 fwd = look.m_82541_();
                // The helper axis switches from y to x when |fwd.y| exceeds 0.9, keeping it away
                // from a near-vertical look direction.
                Vec3 right = fwd.m_82537_(Math.abs(fwd.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
                Vec3 up = right.m_82537_(fwd).m_82541_();
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3;
                    // Six points on an ellipse 0.45 wide and 0.55 tall around the forward axis.
                    // Each streak runs from 0.6 ahead to 1.2 behind, pulled toward the axis.
                    Vec3 p = right.m_82490_(Math.cos(a) * 0.45).m_82549_(up.m_82490_(Math.sin(a) * 0.55));
                    beam(s, baseBuffer, eye, p.m_82549_(fwd.m_82490_(0.6)), p.m_82490_(0.3).m_82546_(fwd.m_82490_(1.2)), 0.018, c, fade * 0.65F);
                    // Particles drift backwards from 0.8 to 1.8 behind and wrap about every 14.3
                    // age units.
                    pixel(s, baseBuffer, p.m_82546_(fwd.m_82490_(0.8 + (age * 0.07 + i * 0.2) % 1)), 0.035, c, fade * 0.6F);
                }
            }
            case "torpedo_impact" -> {
                for (int i = 0; i < 12; i++) {
                    // The vertical part cycles through (i·7 mod 9 − 4)/5, staying within
                    // −0.8..0.8. For example, i = 1 gives 3/5 = 0.6.
                    Vec3 dir = new Vec3(Math.cos(i * 2.399), (i * 7 % 9 - 4) / 5.0, Math.sin(i * 2.399)).m_82541_();
                    // The tail moves out at 0.07 per unit and the head at 0.14, so each streak
                    // lengthens as it flies.
                    beam(s, baseBuffer, eye, dir.m_82490_(age * 0.07), dir.m_82490_(0.25 + age * 0.14), 0.016, c, fade);
                    pixel(s, baseBuffer, dir.m_82490_(0.35 + age * 0.15), 0.045, c, fade);
                }
                arc(s, baseBuffer, eye, 0.2 + age * 0.12, -0.5, 0, Math.PI * 2, c, fade, 0.018);
            }
            case "scabies_for_all" -> {
                // The radius grows linearly to 50 over the duration, so it is 25 at half the
                // duration.
                double r = 50.0F * Math.min(1, age / (float) duration);
                for (int i = 0; i < 24; i++) {
                    Vec3 p = point(r, -0.7 + Math.sin(i * 2.4) * 0.3, i * Math.PI / 12);
                    pixel(s, baseBuffer, p, 0.07, c, fade * 0.6F);
                    beam(s, baseBuffer, eye, p, p.m_82520_(0, 0.2, 0), 0.012, c, fade * 0.45F);
                }
                for (int i = 0; i < 4; i++) {
                    arc(s, baseBuffer, eye, r, -0.8, i * Math.PI / 2, 0.4, c, fade * 0.4F, 0.015);
                }
            }
            case "itchy_ban" -> {
                Vec3 fwd = look.m_82541_();
                Vec3 right = fwd.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                // Five strokes start from tips spaced 0.07 apart at height 0.65. They lengthen by
                // 0.18 per unit and fan out sideways by i × 0.08 × age, so the outer strokes
                // spread fastest.
                for (int i = -2; i <= 2; i++) {
                    Vec3 tip = new Vec3(0, 0.65, 0).m_82549_(right.m_82490_(i * 0.07));
                    beam(s, baseBuffer, eye, tip, tip.m_82549_(fwd.m_82490_(0.25 + age * 0.18)).m_82549_(right.m_82490_(i * 0.08 * age)), 0.014, c, fade);
                }
            }
            default -> {
            }
        }
    }

    static final class SetLike {
        /**
         * Used only by the reduced-mode dimming in `draw`.
         */
        static boolean sustained(String effect) {
            return effect.equals("screwdriver")
                || effect.equals("human_torpedo")
                || effect.equals("underwater_world")
                || effect.equals("anti_gravity");
        }
    }
}
