/*
 * Static helpers that build glowing line-and-face effects from a few shared primitives and send
 * their vertices to a PoseStack and VertexConsumer. Every position is a world-space Vec3, and o is
 * subtracted from it before output, so all shapes are drawn relative to one shared origin. normal,
 * tangent and on set up a plane around an axis; circle, diamond and gem draw onto that plane;
 * seal, sun, stream, impact and repair combine those shapes. geometry is the entry point: it picks
 * a composition from an Fx record's kind and fades it out over the record's lifetime.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;
import net.milator.DoomNetwork;

final class DoomEffects {
    /**
     * Colours are packed as 0xRRGGBB; face unpacks them, and line receives them unchanged.
     */
    static final int JADE = 0x59D99B, CORE = 0xEAFFD6, GOLD = 0xF0CF76, AMBER = 0xF6A844, INK = 0x1F765B;

    /**
     * A vector that fails the 1.0e-8 test is replaced by (0, 0, 1), so callers always get a usable
     * axis even when two points coincide.
     */
    static Vec3 normal(Vec3 v) { return v.m_82556_() < 1.0e-8 ? new Vec3(0, 0, 1) : v.m_82541_(); }
    /**
     * The helper axis switches from (0, 1, 0) to (1, 0, 0) when the magnitude of a's f_82480_
     * exceeds 0.9, so the helper never nearly matches a before m_82537_ combines them.
     */
    static Vec3 tangent(Vec3 a) { return normal(a.m_82537_(Math.abs(a.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0))); }
    static void line(PoseStack p, VertexConsumer b, Vec3 a, Vec3 c, Vec3 o, double w, float al, int col) { DoomClient.line(p, b, a, c, o, w, al, col); }
    static void face(PoseStack p, VertexConsumer b, Vec3 o, float al, int col, Vec3... v) {
        // Each colour channel is shifted out and divided by 255, so a channel byte of 255 becomes
        // 1.0. Alpha is capped at 1 but has no lower clamp.
        for (Vec3 x : v) { Vec3 q = x.m_82546_(o); b.m_252986_(p.m_85850_().m_252922_(), (float) q.f_82479_, (float) q.f_82480_, (float) q.f_82481_).m_85950_(((col >> 16) & 255) / 255f, ((col >> 8) & 255) / 255f, (col & 255) / 255f, Math.min(1, al)).m_5752_(); }
    }

    /**
     * Returns the point at angle a and radius r around c, in the plane of axes u and v.
     */
    static Vec3 on(Vec3 c, Vec3 u, Vec3 v, double r, double a) { return c.m_82549_(u.m_82490_(Math.cos(a) * r)).m_82549_(v.m_82490_(Math.sin(a) * r)); }
    static void circle(PoseStack p, VertexConsumer b, Vec3 center, Vec3 n, Vec3 o, double r, double rot, float al, int c, int seg) {
        // The input axis is normalised first, so callers may pass any non-unit normal.
        n = normal(n); Vec3 u = tangent(n), v = n.m_82537_(u); Vec3 prev = on(center, u, v, r, rot);
        // The loop runs i from 1 to seg inclusive, so the last point lands at rot + 2π and closes
        // the ring. For example, seg 4 joins points at rot, rot+π/2, rot+π, rot+3π/2 and back to
        // rot.
        for (int i = 1; i <= seg; i++) { Vec3 next = on(center, u, v, r, rot + Math.PI * 2 * i / seg); line(p, b, prev, next, o, .012, al, c); prev = next; }
    }

    static void diamond(PoseStack p, VertexConsumer b, Vec3 c, Vec3 u, Vec3 v, Vec3 o, double s, float al, int col) {
        // The four corners lie s along ±u and ±v, so the diamond is square to the given axes and
        // not to the view.
        Vec3 e = c.m_82549_(u.m_82490_(s)), n = c.m_82549_(v.m_82490_(s)), w = c.m_82546_(u.m_82490_(s)), so = c.m_82546_(v.m_82490_(s));
        line(p, b, e, n, o, .012, al, col); line(p, b, n, w, o, .012, al, col); line(p, b, w, so, o, .012, al, col); line(p, b, so, e, o, .012, al, col);
    }

    /** Animated seal: three rotating rings, eight spokes with diamonds and an outer ring of ticks. */
    static void seal(PoseStack p, VertexConsumer b, Vec3 c, Vec3 n, Vec3 o, double r, float t, float a) {
        // spin = t × 0.018, so t = 100 turns the rings 1.8 radians. The middle ring turns the
        // other way from the outer and inner rings.
        Vec3 nn = normal(n), u = tangent(nn), v = nn.m_82537_(u); double spin = t * .018;
        circle(p, b, c, nn, o, r, spin, a * .80f, GOLD, 40); circle(p, b, c, nn, o, r * .86, -spin, a, JADE, 32); circle(p, b, c, nn, o, r * .60, spin, a * .45f, GOLD, 24);
        for (int i = 0; i < 8; i++) {
            // Spokes are 45° apart. Each joins radius 0.76r to 0.42r at an angle 135° further on,
            // which gives the star its slant.
            double angle = i * Math.PI / 4 + spin;
            line(p, b, on(c, u, v, r * .76, angle), on(c, u, v, r * .42, angle + Math.PI * .75), o, .009, a * .65f, GOLD);
            // Using angle − 2·spin places the diamonds at i·π/4 − spin, so they turn against the
            // spokes.
            diamond(p, b, on(c, u, v, r * .94, angle - spin * 2), u, v, o, r * .065, a, CORE);
        }
        for (int i = 0; i < 16; i++) {
            double angle = i * Math.PI / 8 - spin;
            // Even ticks reach 1.15r and odd ticks 1.10r, which alternates long and short ticks.
            line(p, b, on(c, u, v, r * 1.05, angle), on(c, u, v, r * (i % 2 == 0 ? 1.15 : 1.10), angle), o, .009, a * .65f, JADE);
        }
    }

    /** Two pyramids joined at their base, drawn as filled faces. */
    static void gem(PoseStack p, VertexConsumer b, Vec3 c, Vec3 o, double s, float t, float a, int col) {
        // The apexes sit s above and below c, and the four equator corners lie at radius s. Upper
        // faces use full alpha and lower faces 0.8 of it. Each triangle is passed as four vertices
        // with the last one repeated.
        Vec3 up = c.m_82520_(0, s, 0), dn = c.m_82520_(0, -s, 0);
        for (int i = 0; i < 4; i++) {
            double a0 = i * Math.PI / 2 + t * .035, a1 = a0 + Math.PI / 2;
            Vec3 e = c.m_82520_(Math.cos(a0) * s, 0, Math.sin(a0) * s), n = c.m_82520_(Math.cos(a1) * s, 0, Math.sin(a1) * s);
            face(p, b, o, a, col, up, e, n, n); face(p, b, o, a * .8f, col, dn, n, e, e);
        }
    }
    static void sun(PoseStack p, VertexConsumer b, Vec3 c, Vec3 o, double r, float t, float a) {
        // The outer gem turns with t, the middle gem with −t, and the innermost gem with t.
        gem(p, b, c, o, r, t, a * .75f, AMBER); gem(p, b, c, o, r * .68, -t, a, GOLD); gem(p, b, c, o, r * .35, t, a, CORE);
        // The axis points from c toward o, so the halo ring and the rays lie in a plane facing the
        // origin.
        Vec3 n = normal(o.m_82546_(c)), u = tangent(n), v = n.m_82537_(u);
        circle(p, b, c, n, o, r * 1.17, t * .05, a * .75f, GOLD, 24);
        for (int i = 0; i < 12; i++) {
            // Ray length swings between 1.15r and 1.65r, because sin ranges over −1..1 around 1.4.
            // Every third ray uses CORE.
            double ang = i * Math.PI / 6 + t * .032, len = r * (1.4 + .25 * Math.sin(t * .2 + i * 2));
            line(p, b, on(c, u, v, r * .91, ang), on(c, u, v, len, ang + .08), o, .018, a * .8f, i % 3 == 0 ? CORE : AMBER);
        }
    }
    static void stream(PoseStack p, VertexConsumer b, Vec3 a0, Vec3 a1, Vec3 o, float t, float s, boolean ult, boolean flee) {
        // Endpoints that coincide produce nothing, because no direction can be formed between
        // them.
        Vec3 d = a1.m_82546_(a0); if (d.m_82556_() < 1.0e-8) return; Vec3 n = normal(d), u = tangent(n), v = n.m_82537_(u); int c0 = flee ? GOLD : JADE;
        // A wide, faint line (alpha 0.12·s) is drawn under a narrow, bright core.
        line(p, b, a0, a1, o, ult ? .12 : .10, s * .12f, c0); line(p, b, a0, a1, o, ult ? .035 : .045, s, ult ? c0 : CORE);
        for (int strand = 0; strand < (ult ? 3 : 2); strand++) {
            Vec3 prev = a0;
            for (int i = 1; i <= 12; i++) {
                // curl = sin(t0·π) is 0 at both ends and 1 at the midpoint. This pins each helix
                // strand to a0 and a1 and makes it widest in the middle. Strands are offset by
                // 2π/3.
                double t0 = i / 12.0, curl = Math.sin(t0 * Math.PI), ang = t0 * 13 - t * .32 + strand * Math.PI * 2 / 3;
                Vec3 p1 = a0.m_165921_(a1, t0).m_82549_(u.m_82490_(Math.cos(ang) * curl * (ult ? .17 : .045))).m_82549_(v.m_82490_(Math.sin(ang) * curl * (ult ? .17 : .045)));
                line(p, b, prev, p1, o, .017, s * (strand == 0 ? 1 : .65f), strand == 0 ? CORE : c0); prev = p1;
            }
        }
        // A small gem marks the target end a1.
        gem(p, b, a1, o, ult ? .11 : .075, t, s, CORE);
    }

    static void shield(PoseStack p, VertexConsumer b, Vec3 c, Vec3 o, float t, float a) {
        double r = 1.1;
        // Draws three rows of eight hexagons. The middle row sits at radius 1.1 and the outer rows
        // at 0.84 × 1.1, at heights −0.66, 0 and +0.66. The middle row is also shifted π/8 in
        // angle.
        for (int ring = 0; ring < 3; ring++) for (int lon = 0; lon < 8; lon++) {
            double ang = lon * Math.PI / 4 + (ring % 2) * Math.PI / 8;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang)), center = c.m_82549_(dir.m_82490_(r * (ring == 1 ? 1.0 : .84))).m_82520_(0, (ring - 1) * .66, 0);
            Vec3 u = tangent(dir), v = dir.m_82537_(u), prev = on(center, u, v, .39, Math.PI / 6);
            for (int i = 1; i <= 6; i++) {
                Vec3 next = on(center, u, v, .39, Math.PI / 6 + i * Math.PI / 3);
                // Edge alpha pulses between 0.07a and 0.25a, and the phase differs for each
                // hexagon.
                line(p, b, prev, next, o, .011, a * (.16f + .09f * (float) Math.sin(t * .045 + lon + ring)), JADE);
                face(p, b, o, a * .012f, JADE, center, prev, next, next); prev = next;
            }
        }
        circle(p, b, c.m_82520_(0, -.75, 0), new Vec3(0, 1, 0), o, .92, t * .01, a * .32f, GOLD, 40); circle(p, b, c.m_82520_(0, .75, 0), new Vec3(0, 1, 0), o, .92, -t * .01, a * .32f, JADE, 40);
    }

    static Vec3 sunAt(Vec3 eye, float yaw, int i) {
        // lon runs from 0 to π as i goes 0 to 6. Each point sits 1.5·cos(lon) along the yaw
        // direction, at height 2.1 + 1.1·sin(lon), and is then shifted 0.28 sideways. For example,
        // i = 3 gives the top of the arc, 3.2 above eye.
        double lon = i * Math.PI / 6, r = yaw * Math.PI / 180; return eye.m_82520_(Math.cos(r) * Math.cos(lon) * 1.5, 2.1 + Math.sin(lon) * 1.1, Math.sin(r) * Math.cos(lon) * 1.5).m_82520_(Math.sin(r) * .28, 0, -Math.cos(r) * .28);
    }
    static void constellation(PoseStack p, VertexConsumer b, Vec3 eye, float yaw, Vec3 o, int mask, float t, float a) {
        // Bit i of mask turns on sun i. Mask 127 draws all seven suns.
        for (int i = 0; i < 7; i++) if ((mask & (1 << i)) != 0) {
            Vec3 s = sunAt(eye, yaw, i).m_82520_(0, Math.sin(t * .06 + i * .9) * .045, 0); sun(p, b, s, o, .18 + .025 * Math.sin(t * .16 + i), t + i * 7, a);
            // A link to the next sun is drawn only when both neighbouring bits are set.
            if (i < 6 && (mask & (1 << (i + 1))) != 0) line(p, b, s, sunAt(eye, yaw, i + 1), o, .009, a * .18f, GOLD);
        }
    }
    static void repair(PoseStack p, VertexConsumer b, Vec3 c, Vec3 o, float t, float progress) {
        seal(p, b, c.m_82520_(0, .03, 0), new Vec3(0, 1, 0), o, .72, t, .50f);
        for (int i = 0; i < 12; i++) {
            // Angles step by 2.4 radians to spread the sparks. y rises steadily and wraps back to
            // 0 at 1.9 through the modulo.
            double ang = i * 2.4 + t * .025, y = ((t * .035 + i * .17) % 1.9);
            gem(p, b, c.m_82520_(Math.cos(ang) * .48, y, Math.sin(ang) * .48), o, .028 + .025 * progress, t + i, .65f, i % 3 == 0 ? GOLD : JADE);
        }
        // The ring climbs from 0.20 to 1.80 as progress goes from 0 to 1.
        circle(p, b, c.m_82520_(0, .20 + progress * 1.6, 0), new Vec3(0, 1, 0), o, .52, t * .02, .50f, CORE, 24);
    }
    static void impact(PoseStack p, VertexConsumer b, Vec3 c, Vec3 o, float f, float a, boolean ult) {
        // As f goes 0→1, the ring grows from radius 0.12 to 1.02 and the central gem shrinks to
        // nothing.
        Vec3 n = normal(o.m_82546_(c)); circle(p, b, c, n, o, .12 + f * .9, 0, a * .60f, ult ? GOLD : JADE, 32); gem(p, b, c, o, .23 * (1 - f), f * 35, a, CORE);
        for (int i = 0; i < 14; i++) {
            // The angle step of 2.399 and the sin(lon·1.7) height scatter the 14 rays in three
            // dimensions. Rays move outward from 0.08–0.16 to 0.78–1.26 as f rises.
            double lon = i * 2.399; Vec3 d = normal(new Vec3(Math.cos(lon), Math.sin(lon * 1.7), Math.sin(lon))), s = c.m_82549_(d.m_82490_(.08 + f * .7)), e = c.m_82549_(d.m_82490_(.16 + f * 1.1));
            line(p, b, s, e, o, ult ? .028 : .018, a, i % 3 == 0 ? CORE : (ult ? GOLD : JADE));
            if (ult && i % 2 == 0) gem(p, b, e, o, .035 * (1 - f), f * 40, a, AMBER);
        }
        if (ult) seal(p, b, c, n, o, .25 + f * .5, f * 35, a * .40f);
    }

    static void geometry(PoseStack p, VertexConsumer b, DoomNetwork.Fx fx, Vec3 o, float age) {
        // f is the fraction of the lifetime clamped to 0..1, and alpha is (1−f)^1.4. For example,
        // f = 0.5 gives a ≈ 0.38, and f = 1 gives 0.
        float f = Math.max(0, Math.min(1, age / fx.ticks())), a = (float) Math.pow(1 - f, 1.4); Vec3 from = fx.from(), to = fx.to(), n = normal(to.m_82546_(from));
        switch (fx.kind()) {
            // The four short gold dashes sit at right angles to each other, from radius 0.22 to
            // 0.36 around from.
            case 0 -> { circle(p, b, from, n, o, .10 + f * .24, age * .06, a, JADE, 16); gem(p, b, from, o, .13 * (1 - f), age, a, CORE); for (int i = 0; i < 4; i++) { Vec3 u = tangent(n), v = n.m_82537_(u); double ang = i * Math.PI / 2; line(p, b, on(from, u, v, .22, ang), on(from, u, v, .36, ang), o, .022, a * .70f, GOLD); } }
            case 1 -> stream(p, b, from, to, o, age, a, false, false);
            case 2 -> { stream(p, b, from, to, o, age, a, true, false); for (int i = 0; i < 3; i++) { double ang = age * .17 + i * 2.1; gem(p, b, from.m_165921_(to, i / 3.0).m_82520_(Math.sin(ang) * .10, Math.cos(ang) * .10, 0), o, .04, age + i, a * .60f, JADE); } }
            // h is the height from from to to, but never less than 1. Each of the four pillars
            // stacks six diamonds over h, and each diamond twists 0.16 radians more than the one
            // below.
            case 3 -> { double h = Math.max(1, to.f_82480_ - from.f_82480_); seal(p, b, from.m_82520_(0, .04, 0), new Vec3(0, 1, 0), o, .88, age, a); for (int pillar = 0; pillar < 4; pillar++) for (int s = 0; s < 6; s++) { double ang = pillar * Math.PI / 2 + s * .16 + age * .012; diamond(p, b, from.m_82520_(Math.cos(ang) * .53, (s + .5) * h / 6, Math.sin(ang) * .53), new Vec3(-Math.sin(ang), 0, Math.cos(ang)), new Vec3(0, 1, 0), o, .13, a * .75f, s % 2 == 0 ? GOLD : JADE); } seal(p, b, to.m_82520_(0, .07, 0), new Vec3(0, 1, 0), o, .60, -age, a * .65f); }
            // Effects lasting more than 25 ticks draw the full constellation, centred 1 below
            // from, with yaw 0. Shorter ones draw a gold stream, with a sun that reaches to when f
            // is 0.5 and shrinks to nothing as f reaches 1.
            case 4 -> { if (fx.ticks() > 25) constellation(p, b, from.m_82492_(0, 1, 0), 0, o, 127, age, .90f); else { stream(p, b, from, to, o, age, a, true, true); sun(p, b, from.m_165921_(to, Math.min(1, f * 2)), o, .15 * (1 - f), age, a); } }
            case 5 -> impact(p, b, from, o, f, a, false);
            // Each seal faces the origin from its own end. The three streams are spaced 120° apart
            // around a point 0.8 up. The eight gold gems trail one another, 0.04 apart in f.
            case 6 -> { Vec3 u0 = normal(o.m_82546_(from)), u1 = normal(o.m_82546_(to)); seal(p, b, from.m_82520_(0, 1, 0), u0, o, .75, age, a); seal(p, b, to.m_82520_(0, 1, 0), u1, o, .75, -age, a); for (int i = 0; i < 3; i++) { double ang = i * Math.PI * 2 / 3; Vec3 off = new Vec3(Math.cos(ang) * .3, .8 + Math.sin(ang) * .3, 0); stream(p, b, from.m_82549_(off), to.m_82549_(off), o, age, a * .35f, true, false); } for (int i = 0; i < 8; i++) gem(p, b, from.m_165921_(to, Math.min(1, f + i * .04)).m_82520_(0, 1, 0), o, .04, age + i, a * .6f, GOLD); }
            case 7 -> { seal(p, b, from.m_82520_(0, .04, 0), new Vec3(0, 1, 0), o, .5 + f * .3, age, a); circle(p, b, from.m_82520_(0, .25, 0), new Vec3(0, 1, 0), o, .65, -age * .02, a * .50f, GOLD, 32); }
            case 8 -> repair(p, b, from, o, age, f);
            case 9 -> { Vec3 nf = normal(o.m_82546_(from)); seal(p, b, from, nf, o, .47, age, a); diamond(p, b, from.m_82520_(0, .7, 0), new Vec3(1, 0, 0), new Vec3(0, 1, 0), o, .10, a, GOLD); }
            // The seal's radius rises from 0.18 to 0.41 at mid-life and falls back to 0.18.
            case 10 -> { Vec3 nt = normal(to.m_82546_(from)); seal(p, b, from, nt, o, .18 + Math.sin(f * Math.PI) * .23, age, a); gem(p, b, from, o, .08, age, a, CORE); }
            case 11 -> impact(p, b, from, o, f, a, true);
            // Six segments turn both circles into hexagons, centred 0.95 along the from→to
            // direction.
            case 12 -> { Vec3 center = from.m_82549_(n.m_82490_(.95)); circle(p, b, center, n, o, .15 + f * .5, age * .02, a, CORE, 6); circle(p, b, center, n, o, .30 + f * .4, -age * .02, a * .60f, JADE, 6); impact(p, b, center, o, f, a * .40f, false); }
            // Unknown kinds draw nothing.
            default -> { }
        }
    }
}
