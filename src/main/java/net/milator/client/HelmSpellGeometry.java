/*
 * Builds helmet-spell effects entirely from coloured quads, written to a consumer and pose stack
 * that the caller supplies. quad is the only method that writes vertices. line turns a segment
 * into a square tube, and circle places points on one of three axis planes. The other shapes are
 * combined from these around the pose origin. draw turns elapsed time and lifetime into progress,
 * fade and easing values, then picks a shape set by effect number, keeping no state between calls.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

/** Shared, stateless quad primitives for helmet-spell effects. */
final class HelmSpellGeometry {
    /**
     * The flags fix the colour, with pixel checked first: pixel gives (1, .96, .72), otherwise
     * fire gives (.25, .61, 1), and the default is (1, .72, .16). Alpha is clamped to 0..1 here,
     * so callers can pass scaled or negative values.
     */
    static void quad(VertexConsumer lines, PoseStack stack, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float alpha, boolean fire, boolean pixel) {
        for (Vec3 v : new Vec3[]{a, b, c, d})
            lines.m_252986_(stack.m_85850_().m_252922_(), (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                    .m_85950_(pixel ? 1 : fire ? .25F : 1, pixel ? .96F : fire ? .61F : .72F, pixel ? .72F : fire ? 1F : .16F,
                            Math.max(0.0F, Math.min(1.0F, alpha)))
                    .m_5752_();
    }
    static void line(VertexConsumer lines, PoseStack stack, Vec3 start, Vec3 end, double thickness, float alpha, boolean fire, boolean pixel) {
        // Segments shorter than about 0.003 are skipped, because their direction cannot be
        // normalised.
        Vec3 delta = end.m_82546_(start); if (delta.m_82556_() < 1.0E-5) return;
        Vec3 direction = delta.m_82541_();
        // A helper axis almost parallel to the direction would make the cross product vanish, so
        // near-vertical segments use X instead of Y.
        Vec3 base = Math.abs(direction.f_82480_) > .9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 side = direction.m_82537_(base).m_82541_().m_82490_(thickness);
        // Direction is a unit vector perpendicular to side, so up also has length thickness, and
        // the tube's cross-section is a square 2×thickness across.
        Vec3 up = direction.m_82537_(side);
        Vec3[] offsets = {side.m_82549_(up), side.m_82546_(up), side.m_82490_(-1).m_82546_(up), side.m_82490_(-1).m_82549_(up)};
        for (int i = 0; i < 4; i++) quad(lines, stack, start.m_82549_(offsets[i]), start.m_82549_(offsets[(i + 1) % 4]),
                end.m_82549_(offsets[(i + 1) % 4]), end.m_82549_(offsets[i]), alpha, fire, pixel);
    }
    static Vec3 circle(double radius, double angle, int axis) {
        double a = radius * Math.cos(angle), b = radius * Math.sin(angle);
        // Axis 0 gives the horizontal XZ plane, 1 gives YZ, and any other value gives XY.
        return axis == 0 ? new Vec3(a, 0, b) : axis == 1 ? new Vec3(0, a, b) : new Vec3(a, b, 0);
    }
    static void ring(VertexConsumer lines, PoseStack stack, Vec3 center, double radius, double thickness, int axis, double phase, float alpha, boolean fire) {
        // Draws twelve 30° pieces of an annulus between radius−thickness and radius+thickness,
        // starting at phase.
        for (int i = 0; i < 12; i++) { double a = phase + i * Math.PI / 6, b = a + Math.PI / 6;
            quad(lines, stack, center.m_82549_(circle(radius - thickness, a, axis)), center.m_82549_(circle(radius + thickness, a, axis)),
                    center.m_82549_(circle(radius + thickness, b, axis)), center.m_82549_(circle(radius - thickness, b, axis)), alpha, fire, false); }
    }
    static void square(VertexConsumer lines, PoseStack stack, double radius, double phase, int axis, float alpha, boolean fire) {
        for (int i = 0; i < 4; i++) line(lines, stack, circle(radius, phase + i * Math.PI / 2, axis), circle(radius, phase + (i + 1) * Math.PI / 2, axis), .025, alpha, fire, false);
    }
    static void pixel(VertexConsumer lines, PoseStack stack, Vec3 center, double size, float alpha, boolean fire) {
        // Draws a square with half-diagonal size in each of the three axis planes, so the mark
        // looks alike from any side.
        for (int axis = 0; axis < 3; axis++) quad(lines, stack, center.m_82549_(circle(size, Math.PI / 4, axis)), center.m_82549_(circle(size, 3 * Math.PI / 4, axis)),
                center.m_82549_(circle(size, 5 * Math.PI / 4, axis)), center.m_82549_(circle(size, 7 * Math.PI / 4, axis)), alpha, fire, true);
    }
    static void sparks(VertexConsumer lines, PoseStack stack, double radius, float time, float alpha, boolean fire) {
        // Angles step about 137.5°, so neighbouring sparks never line up. Heights ((7i mod 13) −
        // 6)/7 stay within ±6/7 of radius (i = 1 gives 1/7), and each spark bobs up to 0.08 with
        // time. Sizes cycle through 0.045, 0.06 and 0.075.
        for (int i = 0; i < 14; i++) { double a = i * 2.399963, y = (((i * 7) % 13) - 6) / 7.0;
            pixel(lines, stack, new Vec3(Math.cos(a) * radius, y * radius + Math.sin(time * .15 + i) * .08, Math.sin(a) * radius),
                    .045 + (i % 3) * .015, alpha, fire); }
    }
    static void runes(VertexConsumer lines, PoseStack stack, double radius, int axis, float time, float alpha) {
        for (int i = 0; i < 12; i++) {
            // The twelve glyphs sit 30° apart and turn slowly with time. Tangent runs 0.12 along
            // the circle, and depth is 0.18 straight up.
            double angle = i * Math.PI / 6 + time * .008; Vec3 p = circle(radius, angle, axis);
            Vec3 tangent = circle(.12, angle + Math.PI / 2, axis); Vec3 depth = axis == 0 ? new Vec3(0, .18, 0) : new Vec3(0, .18, 0);
            line(lines, stack, p.m_82546_(tangent).m_82546_(depth), p.m_82546_(tangent).m_82549_(depth), .024, alpha, false, true);
            line(lines, stack, p.m_82546_(tangent).m_82549_(depth), p.m_82549_(tangent).m_82549_(depth), .024, alpha, false, true);
            // Only even glyphs get the right-hand bar. The dimmer line drawn after it forms each
            // glyph's base.
            if (i % 2 == 0) line(lines, stack, p.m_82549_(tangent).m_82549_(depth), p.m_82549_(tangent), .024, alpha, false, true);
            line(lines, stack, p.m_82546_(tangent), p.m_82549_(tangent), .020, alpha * .7F, false, false);
        }
    }
    static void burst(VertexConsumer lines, PoseStack stack, double radius, float alpha, boolean fire) {
        // Draws twelve rays that step around like the sparks, with heights ((7i mod 11) − 5)/6
        // before normalising. Each ray has a dim wide shaft from 48% of the radius to the end, a
        // thin bright core from 60% to 85%, and a pixel at the tip.
        for (int i = 0; i < 12; i++) { Vec3 dir = new Vec3(Math.cos(i * 2.399963), (((i * 7) % 11) - 5) / 6.0, Math.sin(i * 2.399963)).m_82541_();
            line(lines, stack, dir.m_82490_(radius * .48), dir.m_82490_(radius), .032, alpha * .8F, fire, false);
            line(lines, stack, dir.m_82490_(radius * .60), dir.m_82490_(radius * .85), .014, alpha, fire, true);
            pixel(lines, stack, dir.m_82490_(radius), .075, alpha, fire); }
    }
    static void ankh(VertexConsumer lines, PoseStack stack, double size, float alpha) {
        // Draws in the XY plane: a loop from 0.15 to 0.60 of size and ±0.22 wide, a stem down to
        // −0.60, and a crossbar at 0 from −0.40 to 0.40.
        line(lines, stack, new Vec3(-size * .22, size * .15, 0), new Vec3(-size * .22, size * .60, 0), .025, alpha, false, true);
        line(lines, stack, new Vec3(-size * .22, size * .60, 0), new Vec3(size * .22, size * .60, 0), .025, alpha, false, true);
        line(lines, stack, new Vec3(size * .22, size * .60, 0), new Vec3(size * .22, size * .15, 0), .025, alpha, false, true);
        line(lines, stack, new Vec3(-size * .22, size * .15, 0), new Vec3(size * .22, size * .15, 0), .025, alpha, false, true);
        line(lines, stack, new Vec3(0, size * .15, 0), new Vec3(0, -size * .60, 0), .03, alpha, false, true);
        line(lines, stack, new Vec3(-size * .40, 0, 0), new Vec3(size * .4, 0, 0), .03, alpha, false, true);
    }

    static void draw(VertexConsumer lines, PoseStack stack, boolean fire, int effect, Vec3 dir, float time, int life, boolean helm) {
        // Progress is capped at 1, and any life below 1 counts as 1. Fade stays at 1 until 75%
        // progress, then falls linearly, and ease is a quadratic ease-out. For life 40 and time
        // 35: progress is .875, fade .5, ease ≈ .984.
        float progress = Math.min(1, time / Math.max(1, life)), fade = Math.min(1, (1 - progress) * 4), ease = 1 - (1 - progress) * (1 - progress);
        // The effect kind selects which shape is drawn.
        switch (effect) {
            // For beams, effect 1 is widest (.16). Three passes draw a faint halo, the shaft and a
            // bright core, then ten pixels slide along the beam with progress and wobble sideways
            // by up to three widths.
            case 0, 1, 6 -> {
                double width = effect == 1 ? .16 : effect == 6 ? .07 : .065; line(lines, stack, Vec3.f_82478_, dir, width * 2, fade * .18F, fire, false);
                line(lines, stack, Vec3.f_82478_, dir, width, fade * .85F, fire, false);
                line(lines, stack, Vec3.f_82478_, dir, width * .32, fade, fire, true);
                Vec3 unit = dir.m_82541_(); Vec3 side = unit.m_82537_(Math.abs(unit.f_82480_) > .9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
                for (int i = 0; i < 10; i++) pixel(lines, stack, dir.m_82490_((i / 10F + progress * 1.5F) % 1).m_82549_(side.m_82490_(Math.sin(i * 2.4 + time * .35) * width * 3)), .035, fade, fire);
            }
            // Ring radius grows from 0.2 by up to 24 for effect 8, by 9 or 6 for effect 10
            // depending on fire, and by 7 otherwise. Effect 8 stops after the two flat rings,
            // while the others add sparks, rays, two upright rings, and runes when fire is false.
            case 2, 8, 10 -> { double radius = .2 + ease * (effect == 8 ? 24 : effect == 10 ? (fire ? 9 : 6) : 7.0); ring(lines, stack, Vec3.f_82478_, radius, .06, 0, 0, fade * .85F, fire);
                ring(lines, stack, new Vec3(0, .15, 0), radius * .84, .03, 0, Math.PI / 12, fade * .5F, fire); if (effect != 8) { sparks(lines, stack, radius, time, fade, fire); burst(lines, stack, radius * .85, fade, fire);
                    for (int axis = 1; axis < 3; axis++) ring(lines, stack, Vec3.f_82478_, radius, .045, axis, 0, fade * .45F, fire); if (!fire) runes(lines, stack, radius * .75, 0, time, fade); } }
            // With helm set, the three rings drop to 12% strength and the squares, sparks and
            // runes are left out.
            case 3 -> { float scale = helm ? .12F : .70F; for (int axis = 0; axis < 3; axis++) ring(lines, stack, Vec3.f_82478_, 1.28, .025, axis, time * .018, fade * scale, fire);
                if (!helm) { for (int i = 0; i < 2; i++) square(lines, stack, 1.5, time * .025 + i * Math.PI / 4, 2, fade * .5F, fire); sparks(lines, stack, 1.3, time, fade * .6F, fire); if (!fire) runes(lines, stack, 1.3, 0, time, fade * .85F); } }
            case 4 -> { ring(lines, stack, new Vec3(0, -.3, 0), 4, .045, 0, time * .015, fade * .6F, fire);
                for (int i = 0; i < 3; i++) ring(lines, stack, Vec3.f_82478_, 1.4, .035, i, time * .03, fade * .8F, fire); sparks(lines, stack, 1.5, time, fade, fire); }
            // Sparks, ring and rays all grow together, from about 0.15–0.3 up to 1.95–2.1 as ease
            // reaches 1.
            case 5 -> { sparks(lines, stack, .15 + ease * 1.8, time, fade, fire); burst(lines, stack, .3 + ease * 1.8, fade, fire); ring(lines, stack, Vec3.f_82478_, .15 + ease * 1.8, .045, 0, 0, fade * .8F, fire); square(lines, stack, .30 + ease, Math.PI / 4, 2, fade, fire); }
            // Here the radius shrinks instead of growing, from 2.3 at the start down to 0.3 at the
            // end.
            case 7 -> { double radius = 2 * (1 - progress) + .3; for (int i = 0; i < 3; i++) ring(lines, stack, Vec3.f_82478_, radius, .04, i, time * .055, fade * .9F, fire); sparks(lines, stack, radius, time, fade, fire); burst(lines, stack, radius, fade * .7F, fire); }
            // Two squares 45° apart in the XZ plane make an eight-pointed figure inside a radius-6
            // ground ring, while the upright ring and sparks grow with progress. An effect number
            // not listed draws nothing.
            case 9 -> { ring(lines, stack, new Vec3(0, -.3, 0), 6, .035, 0, 0, fade * .7F, fire); for (int i = 0; i < 2; i++) square(lines, stack, 6, time * .02 + i * Math.PI / 4, 0, fade * .85F, fire); runes(lines, stack, 5.1, 0, time, fade); ring(lines, stack, Vec3.f_82478_, .5 + progress, .045, 2, 0, fade, fire); sparks(lines, stack, 1.2 + progress, time, fade, fire); }
        }
    }
}
