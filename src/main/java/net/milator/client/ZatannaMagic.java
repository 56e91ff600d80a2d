/*
 * Builds stylised spell effects out of camera-facing quads written to a VertexConsumer under the
 * PoseStack's current matrix. draw picks one effect method by family name, and each effect lays
 * out points from time and intensity. Those points go to curve, star and card, and every one of
 * those ends in line and then vertex. Positions stay in world space until a vertex is emitted,
 * when the camera argument is taken away. Each quad is exactly four vertex calls, so the consumer
 * must be set up for quads. No state is kept between calls; every frame is recomputed from time.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

final class ZatannaMagic {
    /**
     * Colours are packed as 0xRRGGBB; vertex unpacks them with shifts and masks.
     */
    static final int BLUE = 0x91d5f4, WHITE = 0xf6f8ff, GOLD = 0xe8c88b, INK = 0x20283f;
    /**
     * One full turn in radians, used to space points evenly around circles.
     */
    static final double TAU = Math.PI * 2;
    /**
     * Three axes used as a local basis; right and up usually span the plane a flat shape is drawn
     * in.
     */
    record Frame(Vec3 right, Vec3 up, Vec3 forward) {
        /**
         * Places a point at offsets r, u and f along right, up and forward from origin, in that
         * order.
         */
        Vec3 at(Vec3 origin, double r, double u, double f) {
            return origin.m_82549_(right.m_82490_(r)).m_82549_(up.m_82490_(u)).m_82549_(forward.m_82490_(f));
        }
    }

    /**
     * A zero-length axis falls back to (0, 0, 1). The helper axis is switched when the f_82480_
     * component of forward exceeds .95 in magnitude, so it is never nearly parallel to forward and
     * right stays well defined. Up is then derived from forward and right.
     */
    static Frame frame(Vec3 axis) {
        Vec3 forward = axis.m_82556_() < 1.0E-8 ? new Vec3(0, 0, 1) : axis.m_82541_();
        Vec3 right = (Math.abs(forward.f_82480_) > .95 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0)).m_82537_(forward).m_82541_();
        return new Frame(right, forward.m_82537_(right).m_82541_(), forward);
    }

    // Camera-facing ribbon drawn as three stacked quads: outer glow, core and a white highlight.
    static void line(PoseStack pose, VertexConsumer consumer, Vec3 a, Vec3 b,
                     Vec3 cameraRelativeTarget, double width, float alpha, int color) {
        // Skips invisible segments and segments whose squared length is below 1e-10, which would
        // have no usable direction.
        if (alpha <= 0 || a.m_82557_(b) < 1.0E-10) return;
        // The offset axis is perpendicular to both the segment and the direction toward
        // cameraRelativeTarget, so the ribbon turns its flat face to the viewer.
        Vec3 side = b.m_82546_(a).m_82537_(cameraRelativeTarget.m_82546_(a));
        // When the segment points straight at the viewer that product vanishes, so the segment's
        // own frame supplies a sideways axis.
        if (side.m_82556_() < 1.0E-8) side = frame(b.m_82546_(a)).right;
        else side = side.m_82541_();
        // Layers get half-widths of 3.8, 1.0 and .28 times width, and alpha factors of .12, .70
        // and .90. For width .012 that gives .0456, .012 and .00336.
        for (int layer = 0; layer < 3; layer++) {
            Vec3 offset = side.m_82490_(width * (layer == 0 ? 3.8 : layer == 1 ? 1.0 : .28));
            int tone = layer == 2 ? WHITE : color;
            float tint = Math.min(1.0f, alpha) * (layer == 0 ? .12f : layer == 1 ? .70f : .90f);
            // The order a+, a−, b−, b+ walks the quad's outline, so it does not fold into a
            // bow-tie.
            vertex(consumer, pose, a.m_82549_(offset).m_82546_(cameraRelativeTarget), tone, tint);
            vertex(consumer, pose, a.m_82546_(offset).m_82546_(cameraRelativeTarget), tone, tint);
            vertex(consumer, pose, b.m_82546_(offset).m_82546_(cameraRelativeTarget), tone, tint);
            vertex(consumer, pose, b.m_82549_(offset).m_82546_(cameraRelativeTarget), tone, tint);
        }
    }

    /**
     * Channels are unpacked and divided by 255, so GOLD 0xe8c88b becomes 232/255, 200/255 and
     * 139/255. Alpha is clamped to [0, 1] here, which also covers the boosted tints from line.
     */
    static void vertex(VertexConsumer consumer, PoseStack pose, Vec3 relative, int color, float alpha) {
        consumer.m_252986_(pose.m_85850_().m_252922_(), (float) relative.f_82479_, (float) relative.f_82480_,
                        (float) relative.f_82481_)
                .m_85950_(((color >> 16) & 255) / 255.0f, ((color >> 8) & 255) / 255.0f, (color & 255) / 255.0f,
                        Math.max(0, Math.min(1, alpha))).m_5752_();
    }

    /**
     * Draws a quadratic Bezier from p0 through control p1 to p2 as 14 straight segments.
     */
    static void curve(PoseStack pose, VertexConsumer consumer, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 camera,
                      double width, float alpha, int color) {
        Vec3 previous = p0;
        for (int i = 1; i <= 14; i++) {
            double t = i / 14.0, u = 1 - t;
            Vec3 point = p0.m_82490_(u * u).m_82549_(p1.m_82490_(2 * u * t)).m_82549_(p2.m_82490_(t * t));
            // Width tapers with sin(tπ): .18×width at the ends, full width at t = .5.
            line(pose, consumer, previous, point, camera, width * (.18 + .82 * Math.sin(t * Math.PI)), alpha, color);
            previous = point;
        }
    }

    /**
     * Draws four tips at radius size, spaced 90° apart from spin. The inner corners sit 45°
     * between tips at .23×size, and each tip is two lines.
     */
    static void star(PoseStack pose, VertexConsumer consumer, Vec3 center, Frame f, Vec3 camera,
                     double size, float alpha, int color, double spin) {
        for (int point = 0; point < 4; point++) {
            double angle = spin + point * Math.PI / 2;
            Vec3 outside = f.at(center, Math.cos(angle) * size, Math.sin(angle) * size, 0);
            Vec3 inside = f.at(center, Math.cos(angle + Math.PI / 4) * size * .23,
                    Math.sin(angle + Math.PI / 4) * size * .23, 0);
            line(pose, consumer, outside, inside, camera, .012, alpha, color);
            line(pose, consumer, inside, f.at(center, Math.cos(angle + Math.PI / 2) * size,
                    Math.sin(angle + Math.PI / 2) * size, 0), camera, .012, alpha, color);
        }
    }

    /**
     * Turns the base right and up axes by angle within their plane. It then draws a .68×1.0 size
     * rectangle: a dark fill, a blue border and a gold star at .17×size.
     */
    static void card(PoseStack pose, VertexConsumer consumer, Vec3 center, Frame base, Vec3 camera,
                     double size, float alpha, double angle) {
        double s = Math.sin(angle), c = Math.cos(angle);
        Vec3 right = base.right.m_82490_(c).m_82549_(base.up.m_82490_(s));
        Vec3 up = base.up.m_82490_(c).m_82546_(base.right.m_82490_(s));
        Vec3[] corners = {
                center.m_82549_(right.m_82490_(-size * .34)).m_82549_(up.m_82490_(-size * .50)),
                center.m_82549_(right.m_82490_(size * .34)).m_82549_(up.m_82490_(-size * .50)),
                center.m_82549_(right.m_82490_(size * .34)).m_82549_(up.m_82490_(size * .50)),
                center.m_82549_(right.m_82490_(-size * .34)).m_82549_(up.m_82490_(size * .50))
        };
        // The four corners in outline order make one filled quad at 45% of alpha.
        for (Vec3 corner : corners) vertex(consumer, pose, corner.m_82546_(camera), INK, alpha * .45f);
        line(pose, consumer, corners[0], corners[1], camera, .012, alpha, BLUE);
        line(pose, consumer, corners[1], corners[2], camera, .012, alpha, BLUE);
        line(pose, consumer, corners[2], corners[3], camera, .012, alpha, BLUE);
        line(pose, consumer, corners[3], corners[0], camera, .012, alpha, BLUE);
        star(pose, consumer, center, new Frame(right, up, base.forward), camera, size * .17, alpha, GOLD, 0);
    }

    /**
     * Nothing is drawn when intensity is not positive or the family name matches no case.
     */
    static void draw(String family, Vec3 origin, Vec3 target, Vec3 camera, PoseStack pose,
                     VertexConsumer consumer, float time, float intensity) {
        if (intensity <= 0) return;
        switch (family) {
            case "bolt", "reflect" -> beam(origin, target, camera, pose, consumer, time, intensity, family.equals("reflect"));
            // Ring height is the f_82480_ difference from origin to target, but never less than
            // .8.
            case "bind" -> bind(origin, Math.max(.8, target.f_82480_ - origin.f_82480_), camera, pose, consumer, time, intensity);
            case "ward" -> ward(origin.m_82520_(0, 1.0, 0), camera, pose, consumer, time, intensity);
            case "push" -> fan(origin, target, camera, pose, consumer, time, intensity, false);
            // In burst mode fan builds its frame from the camera direction, so the second point
            // only fills the parameter.
            case "finale" -> fan(target, target.m_82520_(0, 0, 1), camera, pose, consumer, time, intensity, true);
            case "frost", "elements" -> elements(target, camera, pose, consumer, time, intensity, family.equals("frost"));
            case "heal" -> heal(origin, target, camera, pose, consumer, time, intensity);
            case "vanish" -> vanish(origin, target, camera, pose, consumer, time, intensity);
            case "restore", "release", "rabbit", "encore", "impact" ->
                    poof(target, camera, pose, consumer, time, intensity, family.equals("encore") ? 2.0 : 1.0);
            default -> {
            }
        }
    }

    /**
     * The head advances over the first 3.5 time units, and the tail starts after 7 and catches up
     * over the next 7. At time 10 the visible part runs from about .43 to 1. From time 14 onward
     * the tail reaches the head and nothing is drawn.
     */
    static void beam(Vec3 start, Vec3 end, Vec3 camera, PoseStack pose, VertexConsumer consumer,
                     float time, float intensity, boolean reverse) {
        Frame beam = frame(end.m_82546_(start));
        double visible = Math.min(1, time / 3.5), tail = Math.max(0, (time - 7f) / 7.0);
        if (tail >= visible) return;
        // The two bands are half a turn apart, forming a double helix that winds twice along the
        // full beam. Its radius follows sin(fake·π)×.11, which pinches to zero at both ends.
        for (int band = 0; band < 2; band++) {
            Vec3 previous = start.m_165921_(end, tail);
            for (int i = 1; i <= 24; i++) {
                double fake = tail + (visible - tail) * i / 24, angle = fake * TAU * 2 - time * .32 + band * Math.PI;
                double radius = Math.sin(fake * Math.PI) * .11;
                Vec3 point = start.m_165921_(end, fake).m_82549_(beam.right.m_82490_(Math.cos(angle) * radius))
                        .m_82549_(beam.up.m_82490_(Math.sin(angle) * radius));
                line(pose, consumer, previous, point, camera, .024, intensity, reverse ? GOLD : BLUE);
                previous = point;
            }
        }
        // A white star marks the head, turned to face the camera.
        star(pose, consumer, start.m_165921_(end, visible), frame(camera.m_82546_(end)), camera, .20,
                intensity, WHITE, time * .1);
        // For the first 8 time units, two gold wings arc out on either side of the start.
        if (time < 8) for (int wing : new int[]{-1, 1}) {
            curve(pose, consumer, start, beam.at(start, wing * .6, .3, .5), start.m_82549_(beam.forward.m_82490_(.8)),
                    camera, .012, intensity * .6f, GOLD);
        }
    }

    static void bind(Vec3 target, double height, Vec3 camera, PoseStack pose, VertexConsumer consumer,
                     float time, float intensity) {
        // Rings reach full height over 10 time units. Radius grows with height: height .8 gives
        // .504.
        double grow = Math.min(1, time / 10.0), radius = .44 + height * .08;
        for (int ring = 0; ring < 3; ring++) {
            // This start point equals the angle-0 point of the loop. At i = 28 the wobble term
            // sin(2·TAU + phase) equals sin(phase), so each ring closes exactly.
            Vec3 previous = target.m_82520_(radius, .15 + height * ring * .28 * grow
                    + Math.sin(time * .045 + ring * .8) * .07, 0);
            for (int i = 1; i <= 28; i++) {
                double angle = i * TAU / 28;
                Vec3 point = target.m_82520_(Math.cos(angle) * radius, .15 + height * ring * .28 * grow
                        + Math.sin(angle * 2 + (time * .045 + ring * .8)) * .07, Math.sin(angle) * radius);
                line(pose, consumer, previous, point, camera, .017, intensity, ring == 1 ? GOLD : BLUE);
                previous = point;
            }
        }
        // Three stars orbit .12 outside the rings at half height.
        for (int star = 0; star < 3; star++) {
            double angle = star * TAU / 3 + time * .035;
            Vec3 point = target.m_82520_(Math.cos(angle) * (radius + .12), height * .5,
                    Math.sin(angle) * (radius + .12));
            star(pose, consumer, point, frame(camera.m_82546_(point)), camera, .12, intensity, WHITE, time * .04);
        }
    }

    static void ward(Vec3 center, Vec3 camera, PoseStack pose, VertexConsumer consumer,
                     float time, float intensity) {
        // Five cards sit on a circle of radius 1.02, revolving .018 rad per time unit and bobbing
        // ±.15. Each card frame points away from the centre and is tilted by up to ±.06.
        for (int i = 0; i < 5; i++) {
            double angle = i * TAU / 5 + time * .018, lift = Math.sin(time * .04 + i) * .15;
            Vec3 card = center.m_82520_(Math.cos(angle) * 1.02, lift, Math.sin(angle) * 1.02);
            card(pose, consumer, card, frame(card.m_82546_(center)), camera, 1.25, intensity,
                    .06 * Math.sin(time * .035 + i));
            // A faint gold thread runs from a ring point .35 rad behind each card up to it.
            curve(pose, consumer, center.m_82520_(Math.cos(angle - .35) * 1.02, 0, Math.sin(angle - .35) * 1.02),
                    card.m_82520_(0, .18, 0), card, camera, .010, intensity * .3f, GOLD);
        }
    }

    static void fan(Vec3 origin, Vec3 target, Vec3 camera, PoseStack pose, VertexConsumer consumer,
                    float time, float intensity, boolean burst) {
        Frame averiguar = frame(burst ? camera.m_82546_(origin).m_82542_(1, 0, 1) : target.m_82546_(origin));
        // Cubic ease-out expansion over 14 time units: at time 7, expand = 1 − .5³ = .875.
        double expand = 1 - Math.pow(1 - Math.min(1, time / 14.0), 3), count = burst ? 11 : 7,
                arc = burst ? 4.8 : 3.5;
        for (int card = 0; card < count; card++) {
            // Sweep spreads the cards evenly from −1.2 to 1.2 rad, whatever the count.
            double sweep = -1.2 + 2.4 * card / (count - 1), dist = .7 + expand * arc;
            Vec3 center = burst ? averiguar.at(origin, Math.sin(sweep) * dist, .3 + Math.cos(sweep) * dist * .55, 0)
                    : averiguar.at(origin, Math.sin(sweep) * dist, Math.sin(time * .08 + card) * .08, Math.cos(sweep) * dist);
            // Tilt grows with distance from the middle card: with 7 cards, card 0 gets −.36 and
            // card 6 gets +.36.
            card(pose, consumer, center, frame(camera.m_82546_(center)), camera, burst ? 1.15 : .60,
                    intensity, (card - (count - 1) * .5) * .12);
            // Only even-numbered cards get a gold thread from the origin.
            if (card % 2 == 0) curve(pose, consumer, origin,
                    burst ? averiguar.at(origin, Math.sin(sweep) * dist * .7, dist * .65, 0)
                            : averiguar.at(origin, Math.sin(sweep) * dist * .4, .35, dist * .6),
                    center, camera, .016, intensity * .45f, GOLD);
        }
        // In burst mode a slowly turning ring of 12 stars spreads out with the cards.
        if (burst) for (int c = 0; c < 12; c++) {
            double a = c * TAU / 12 + time * .010;
            Vec3 point = origin.m_82520_(Math.cos(a) * expand * arc, .2 + Math.sin(time * .12 + c) * .2,
                    Math.sin(a) * expand * arc);
            star(pose, consumer, point, frame(camera.m_82546_(point)), camera, .18, intensity,
                    WHITE, time * .05 + c);
        }
    }

    static void elements(Vec3 target, Vec3 camera, PoseStack pose, VertexConsumer consumer,
                         float time, float intensity, boolean frost) {
        // Feet spread over 8 time units. The i % 3 term cycles through grow multipliers of 1, 1.5
        // and 2, giving three staggered radii.
        double grow = Math.min(1, time / 8.0);
        for (int i = 0; i < 10; i++) {
            double angle = i * TAU / 10, spread = .2 + grow * (1 + i % 3 * .5);
            Vec3 foot = target.m_82520_(Math.cos(angle) * spread, -.55, Math.sin(angle) * spread);
            // Crown height shrinks linearly to zero by time 35. Frost uses half the height of the
            // default.
            Vec3 crown = foot.m_82520_(Math.sin(angle + time * .07) * .25,
                    (frost ? .7 : 1.4) * (1 - Math.min(1, time / 35.0)),
                    Math.cos(angle + time * .07) * .25);
            curve(pose, consumer, foot, foot.m_82520_(Math.cos(angle) * .4, .5, Math.sin(angle) * .4),
                    crown, camera, frost ? .023 : .060, intensity, frost ? BLUE : GOLD);
            if (frost) {
                Frame f = frame(camera.m_82546_(crown));
                for (int arm = 0; arm < 3; arm++) {
                    double a = arm * Math.PI / 3;
                    line(pose, consumer, f.at(crown, -Math.cos(a) * .20, -Math.sin(a) * .20, 0),
                            f.at(crown, Math.cos(a) * .20, Math.sin(a) * .20, 0), camera, .012, intensity, WHITE);
                }
            } else star(pose, consumer, crown, frame(camera.m_82546_(crown)), camera, .10, intensity,
                    WHITE, time * .07);
        }
    }

    static void heal(Vec3 from, Vec3 target, Vec3 camera, PoseStack pose, VertexConsumer consumer,
                     float time, float intensity) {
        // The two arcs from the caster appear only when the squared distance exceeds .5, that is,
        // beyond about .71 apart.
        if (from.m_82557_(target) > .5) for (int wing : new int[]{-1, 1}) {
            curve(pose, consumer, from, from.m_165921_(target, .5).m_82520_(wing * .3, .65, 0), target,
                    camera, .020, intensity * .6f, BLUE);
        }
        for (int star = 0; star < 8; star++) {
            // Each star rises through a 1.4 span and wraps around, staggered by .17. Its alpha
            // follows sin(rise/1.4·π), so it peaks at rise .7 and fades at both ends.
            double angle = star * TAU / 8 + time * .055, rise = (time * .025 + star * .17) % 1.4;
            Vec3 point = target.m_82520_(Math.cos(angle) * .42, rise - .7, Math.sin(angle) * .42);
            star(pose, consumer, point, frame(camera.m_82546_(point)), camera, .11,
                    intensity * (float) Math.sin(rise / 1.4 * Math.PI), star % 2 == 0 ? GOLD : WHITE, 0);
        }
    }

    static void vanish(Vec3 origin, Vec3 target, Vec3 camera, PoseStack pose, VertexConsumer consumer,
                       float time, float intensity) {
        Frame curtain = frame(target.m_82546_(origin));
        // The opening grows from .15 to a peak of .9 at time 14, then falls back to .15 at 28 and
        // stays there.
        double blink = .15 + Math.sin(Math.min(1, time / 28.0) * Math.PI) * .75;
        // Four curtains result, one on each side of both the origin and the target. Each arcs up
        // to a shared top at height 2.1 above its anchor.
        for (Vec3 anchor : new Vec3[]{origin, target}) for (int side : new int[]{-1, 1}) {
            curve(pose, consumer, curtain.at(anchor, side * blink, 0, 0),
                    curtain.at(anchor, side * blink * 1.4, 1.2, 0), curtain.at(anchor, 0, 2.1, 0),
                    camera, .026, intensity, BLUE);
            for (int i = 0; i < 3; i++) star(pose, consumer, curtain.at(anchor, side * blink, .3 + i * .55, 0),
                    curtain, camera, .08, intensity, GOLD, time * .03);
        }
        // Seven stars drift from origin to target and wrap around. They arc .3 higher at the
        // midpoint.
        for (int copy = 0; copy < 7; copy++) {
            double fake = (copy * .14 + time * .018) % 1.0;
            Vec3 point = origin.m_165921_(target, fake).m_82520_(0, .6 + Math.sin(fake * Math.PI) * .3, 0);
            star(pose, consumer, point, frame(camera.m_82546_(point)), camera, .09,
                    intensity * .55f, WHITE, 0);
        }
    }

    static void poof(Vec3 center, Vec3 camera, PoseStack pose, VertexConsumer consumer,
                     float time, float intensity, double width) {
        // Cubic ease-out over 20 time units, scaled by width to set the final radius.
        double burst = 1 - Math.pow(1 - Math.min(1, time / 20.0), 3);
        for (int i = 0; i < 12; i++) {
            double a = i * TAU / 12 + time * .018;
            Vec3 point = center.m_82520_(Math.cos(a) * burst * width, .4 + Math.sin(i * 2.1) * .45 + Math.sin(time * .08) * .2,
                    Math.sin(a) * burst * width);
            Frame frame = frame(camera.m_82546_(point));
            // Points 0, 3, 6 and 9 are spinning cards; the rest are stars, blue on even indices
            // and gold on odd.
            if (i % 3 == 0) card(pose, consumer, point, frame, camera, .30, intensity, a + time * .03);
            else star(pose, consumer, point, frame, camera, .12, intensity, i % 2 == 0 ? BLUE : GOLD, time * .04);
        }
    }
}
