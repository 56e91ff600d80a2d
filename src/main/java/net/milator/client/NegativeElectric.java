/*
 * Draws procedural lightning as colored quads into a caller-supplied VertexConsumer under a
 * caller-supplied PoseStack. Every shape comes down to wire, which draws one straight segment as
 * three layered pairs of crossed quads. Arc, ring and burst chain wires into jagged lines, and the
 * public entry points spirit, tether, cocoon and effect combine those. All randomness comes from
 * noise and drift, which depend only on a seed and the tick, so the same seed and tick redraw the
 * same shape and a changing tick animates it smoothly. No state is kept between calls.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Deterministic procedural electricity. */
public final class NegativeElectric {
    /**
     * Upper bound on the anchor-to-player distance; tether draws nothing beyond it.
     */
    public static final double MAX_TETHER_LENGTH = 84D;

    /**
     * Returns a value in [-1, 1) fixed by seed and x. Long multiplies and xor-shifts scramble the
     * inputs, with overflow simply wrapping, then the 53 bits left after the final shift are
     * scaled into [0, 1) and stretched to [-1, 1).
     */
    static double noise(long seed, int x) {
        long v = seed * -7046029254386353131L + x * 7146057691288625177L;
        v = (v ^ (v >>> 30)) * -4658895280553007687L;
        v = (v ^ (v >>> 27)) * -7723592293110705685L;
        v = v ^ (v >>> 31);
        double u = (v >>> 11) * 1.1102230246251565E-16D;
        return u * 2D - 1D;
    }

    /** Smoothstep-interpolated value noise over three-tick cells, in [-1, 1]. */
    static double drift(long seed, float tick) {
        // Each cell spans three ticks: tick 7.5 gives cell 2.5, origin 2 and fraction 0.5, so
        // blend is 0.5 and the result sits halfway between the noise at 2 and 3.
        double cell = tick / 3D, fraction = cell - Math.floor(cell);
        int origin = (int) Math.floor(cell);
        // This weight has zero slope at fraction 0 and 1, so motion eases across cell boundaries
        // instead of kinking.
        double blend = fraction * fraction * (3D - 2D * fraction);
        return Mth.m_14139_(blend, noise(seed, origin), noise(seed, origin+1));
    }

    /**
     * Returns two unit vectors used as the sideways directions for quads and jitter; a near-zero
     * axis falls back to straight up so normalizing never divides by zero.
     */
    static Vec3[] basis(Vec3 axis) {
        if (axis.m_82556_() < 1E-10) axis = new Vec3(0,1,0);
        Vec3 front = axis.m_82541_();
        // The helper switches to X when the direction is mostly vertical (|y| > 0.9), which keeps
        // it away from being parallel to front.
        Vec3 side = front.m_82537_(Math.abs(front.f_82480_) > 0.9 ? new Vec3(1,0,0) : new Vec3(0,1,0)).m_82541_();
        return new Vec3[] {side, front.m_82537_(side).m_82541_()};
    }

    /**
     * Emits the four vertices a+side, a-side, b-side, b+side, a ribbon 2·|side| wide along a to b,
     * with alpha clamped to [0, 1].
     */
    static void quad(PoseStack pose, VertexConsumer buffer, Vec3 a, Vec3 b, Vec3 side, float red, float green, float blue, float alpha) {
        for (Vec3 point : new Vec3[] {a.m_82549_(side), a.m_82546_(side), b.m_82546_(side), b.m_82549_(side)}) buffer.m_252986_(pose.m_85850_().m_252922_(), (float)point.f_82479_, (float)point.f_82480_, (float)point.f_82481_).m_85950_(red, green, blue, Math.max(0F, Math.min(1F, alpha))).m_5752_();
    }

    static void wire(PoseStack pose, VertexConsumer buffer, Vec3 first, Vec3 last, double width, float alpha) {
        // Skips nearly invisible segments and zero-length ones, whose direction would be
        // undefined.
        if (alpha <= 0.001 || first.m_82557_(last) < 1E-10) return;
        Vec3 forward = last.m_82546_(first);
        Vec3[] frame = basis(forward);
        // Outer glow, blue filament, pale core.
        for (int layer = 0; layer < 3; ++layer) {
            // Relative to width, the thicknesses are 6, 2 and 0.55 and the alphas 0.07, 0.45 and
            // 0.95, widest first; with width 0.008 the glow ribbon reaches ±0.048.
            double thickness = width * (layer == 0 ? 6D : layer == 1 ? 2D : 0.55D);
            float layerAlpha = alpha * (layer == 0 ? 0.07F : layer == 1 ? 0.45F : 0.95F);
            float red = layer == 2 ? 0.82F : 0.1F;
            float green = layer == 2 ? 0.98F : 0.53F;
            // Each layer draws one quad per frame vector, so a wire is two crossed ribbons per
            // layer and six quads in all.
            for (Vec3 side : frame) quad(pose, buffer, first, last, side.m_82490_(thickness), red, green, 1F, layerAlpha);
        }
    }

    /**
     * Draws count wire segments from origin to target, pushing each point sideways by drift; the
     * sin envelope is zero at progress 0 and 1, so the line is pinned at both ends and wanders
     * most mid-way.
     */
    static void arc(PoseStack pose, VertexConsumer buffer, Vec3 origin, Vec3 target, long seed, float tick, double width, float alpha, int divisions, double amplitude, boolean forks) {
        if (origin.m_82557_(target) < 1E-9) return;
        // Clamping to 2..64 keeps a zero or huge request bounded.
        int count = Math.max(2, Math.min(64, divisions));
        Vec3[] frame = basis(target.m_82546_(origin));
        Vec3 previous = origin;
        for (int i = 1; i <= count; ++i) {
            double progress = i / (double)count;
            double pinchedEnvelope = Math.sin(progress * Math.PI);
            // Two drift seeds per index (i·13 and i·37+5) let the two sideways offsets move
            // independently while staying fixed for a given seed and tick.
            Vec3 point = origin.m_165921_(target, progress).m_82549_(frame[0].m_82490_(drift(seed + i * 13L, tick) * amplitude * pinchedEnvelope)).m_82549_(frame[1].m_82490_(drift(seed + i * 37L + 5L, tick) * amplitude * pinchedEnvelope));
            wire(pose, buffer, previous, point, width, alpha);
            // With forks, points 1, 4, 7 and so on, but never the endpoint, sprout a thinner,
            // fainter spur: sideways along frame[i % 2] by amplitude·(0.45..1.45) and back toward
            // origin by 0.6·amplitude. With count 8, forks appear at 1, 4 and 7.
            if (forks && i % 3 == 1 && i < count) {
                Vec3 branch = point.m_82549_(frame[i % 2].m_82490_(amplitude * (0.45D + Math.abs(noise(seed + i, 0))))).m_82549_(target.m_82546_(origin).m_82541_().m_82490_(-amplitude * 0.6D));
                wire(pose, buffer, point, branch, width * 0.45D, alpha * 0.52F);
            }
            previous = point;
        }
    }

    /** Draws a shell of electric nerves around each body part of the model. */
    public static void spirit(PoseStack pose, VertexConsumer buffer, PlayerModel<?> model, boolean slim, long seed, float tick, float amount, boolean coalesced) {
        // Each part gets its own box corner, size and seed offset, so the shells don't move in
        // step; slim changes the corner and width of the third box and the width of the fourth.
        shell(pose, buffer, model.f_102808_, new Vec3(-0.25,-0.5,-0.25), new Vec3(0.5,0.5,0.5), seed, tick, amount, coalesced);
        shell(pose, buffer, model.f_102810_, new Vec3(-0.25,0,-0.125), new Vec3(0.5,0.75,0.25), seed + 101L, tick, amount, coalesced);
        shell(pose, buffer, model.f_102811_, new Vec3(slim ? -0.125 : -0.1875,-0.125,-0.125), new Vec3(slim ? 0.1875 : 0.25,0.75,0.25), seed + 211L, tick, amount, coalesced);
        shell(pose, buffer, model.f_102812_, new Vec3(-0.0625,-0.125,-0.125), new Vec3(slim ? 0.1875 : 0.25,0.75,0.25), seed + 307L, tick, amount, coalesced);
        shell(pose, buffer, model.f_102813_, new Vec3(-0.125,0,-0.125), new Vec3(0.25,0.75,0.25), seed + 401L, tick, amount, coalesced);
        shell(pose, buffer, model.f_102814_, new Vec3(-0.125,0,-0.125), new Vec3(0.25,0.75,0.25), seed + 503L, tick, amount, coalesced);
    }

    static void shell(PoseStack pose, VertexConsumer buffer, ModelPart part, Vec3 min, Vec3 size, long seed, float tick, float amount, boolean coalesced) {
        // The m_85836_ here pairs with the m_85849_ at the end; if they stop matching, the pose is
        // no longer left as it was found for later drawing.
        pose.m_85836_(); part.m_104299_(pose);
        // Coalesced draws 8 vertical lines of 11 segments instead of 4 of 6, plus spurs and extra
        // arcs.
        int longitudes = coalesced ? 8 : 4, rows = coalesced ? 11 : 6;
        for (int x = 0; x < longitudes; ++x) {
            // Longitudes are evenly spaced around the part, each shifted by up to 0.18 of a
            // spacing through drift.
            double longitude = (x + 0.18D * drift(seed + x, tick)) * Math.PI * 2D / longitudes;
            Vec3 previous = surface(min, size, 0D, longitude, seed + x, tick);
            for (int y = 1; y <= rows; ++y) {
                double v = y / (double)rows;
                // bend adds a fixed wave, a per-point constant noise and a moving drift term; the
                // same seed + x + y·19 is passed to surface, so that point's jitter stays
                // consistent.
                double bend = Math.sin(v * 5D + x) * 0.35D + noise(seed + x + y * 19L, 0) * 0.45D + drift(seed + x + y*11L, tick) * 0.38D;
                Vec3 next = surface(min, size, v, longitude + bend, seed + x + y * 19L, tick);
                // Line alpha is amount times a per-line constant in roughly 0.54..0.90.
                wire(pose, buffer, previous, next, 0.008D, amount * (0.72F + 0.18F * (float)noise(seed+x, 1)));
                // Coalesced spurs at rows 1, 4, 7 and 10 reach 0.12 higher, capped at the top, and
                // 0.85 rad around.
                if (coalesced && y % 3 == 1) wire(pose, buffer, next, surface(min, size, Math.min(1D, v+0.12D), longitude + 0.85D, seed+x+71L, tick), 0.0035D, amount*0.62F);
                previous = next;
            }
        }
        // Forkless short arcs add sparks; start heights step by 0.2 from 0.16, so four arcs start
        // between 0.16 and 0.76.
        for (int branch = 0; branch < (coalesced ? 4 : 2); ++branch) {
            double top = 0.16D + branch * 0.2D;
            arc(pose, buffer, surface(min, size, top, branch * Math.PI * 0.8D, seed + branch, tick), surface(min, size, Math.min(1D, top + 0.15D), branch * Math.PI * 0.8D + 1.4D, seed + branch + 43L, tick), seed + branch * 37L, tick, 0.0038D, amount * 0.7F, 4, 0.035D, false);
        }
        pose.m_85849_();
    }

    /**
     * Dividing cos and sin by the larger magnitude puts the point on the square [-1, 1]²:
     * longitude π/4 gives x = z = 1, a corner. radius is never zero, because cos and sin never
     * vanish together. The 0.52 and 0.55 factors place points just outside the box (x from -0.02
     * to 1.02 of size), and v picks the height fraction.
     */
    static Vec3 surface(Vec3 min, Vec3 size, double v, double longitude, long seed, float tick) {
        double x = Math.cos(longitude), z = Math.sin(longitude), radius = Math.max(Math.abs(x), Math.abs(z));
        x /= radius; z /= radius;
        double drift = 0.025D * drift(seed, tick);
        return min.m_82520_(size.f_82479_ * (0.5D + 0.52D * x) + drift, size.f_82480_ * v + drift(seed + 11L, tick) * 0.018D, size.f_82481_ * (0.5D + 0.55D * z) + drift);
    }

    /** Three jittering strands between anchor and player, with charges travelling along them. */
    public static void tether(PoseStack pose, VertexConsumer buffer, Vec3 anchor, Vec3 player, long seed, float tick, float alpha) {
        double distance = anchor.m_82554_(player);
        // Non-finite positions, points closer than 0.2 and spans over MAX_TETHER_LENGTH draw
        // nothing.
        if (!Double.isFinite(distance) || distance < 0.2D || distance > MAX_TETHER_LENGTH) return;
        // NaN or infinite alpha becomes 0; alpha only brightens the main strand, by up to 0.2.
        alpha = Float.isFinite(alpha) ? Mth.m_14036_(alpha, 0F, 1F) : 0F;
        // About two segments per unit of length, clamped to 12..80: distance 10 gives 20, and
        // distance 84 would give 168, capped at 80.
        int segments = Math.min(80, Math.max(12, (int)(distance * 2D)));
        Vec3[] frame = basis(player.m_82546_(anchor));
        for (int strand = 0; strand < 3; ++strand) {
            Vec3 previous = anchor;
            for (int i = 1; i <= segments; ++i) {
                double t = i / (double)segments;
                // spiral grows with position and falls by 0.17 rad per tick, so the twists crawl
                // from anchor toward player; strand·2.094 shifts each strand's phase.
                double envelope = Math.sin(t * Math.PI), spiral = t * distance * 1.8D - tick * 0.17D + strand * 2.094D;
                // Each axis gets a 0.1 spiral plus up to 0.22 of drift, scaled by the envelope so
                // both ends stay on anchor and player. The y bulge peaks mid-span at min(0.45,
                // distance·0.025), for example 0.25 at distance 10.
                Vec3 point = anchor.m_165921_(player, t).m_82549_(frame[0].m_82490_((Math.sin(spiral) * 0.1D + drift(seed+i*23L+strand, tick) * 0.22D) * envelope)).m_82549_(frame[1].m_82490_((Math.cos(spiral) * 0.1D + drift(seed+i*13L+88L+strand, tick) * 0.22D) * envelope)).m_82520_(0, Math.sin(t * Math.PI) * Math.min(0.45D, distance * 0.025D), 0);
                // Strand 0 is thick and bright; the other two are thin with a fixed alpha of 0.25.
                wire(pose, buffer, previous, point, strand == 0 ? 0.014D : 0.006D, strand == 0 ? 0.54F + alpha * 0.2F : 0.25F);
                // The main strand sprouts a small upward-leaning spur at segments 2, 7, 12 and so
                // on.
                if (strand == 0 && i % 5 == 2) wire(pose, buffer, point, point.m_82549_(frame[i%2].m_82490_(0.27D + drift(seed+i,tick)*0.12D)).m_82520_(0,0.1D,0), 0.003D, 0.45F);
                previous = point;
            }
        }
        for (int i = 0; i < 3; ++i) {
            // Each charge sits at a fraction that wraps through [0, 1) at 0.019 per tick, with the
            // three spaced a third apart; the double modulo keeps it non-negative for negative
            // tick. The y term copies the strands' bulge, so charges ride the tether.
            double v = ((tick*0.019D + i/3D) % 1D + 1D) % 1D;
            Vec3 charge = anchor.m_165921_(player, v).m_82520_(0, Math.sin(v * Math.PI)*Math.min(0.45D, distance*0.025D), 0);
            burst(pose, buffer, charge, seed+i, tick, 0.13D, 0.65F, 3);
        }
    }

    /**
     * Arcs start 0.15·radius out, leaving the middle open; yaws are evenly spaced and then rotated
     * by a seed-fixed amount, and each fork gets a seed-fixed tilt in [-1, 1) before normalizing.
     */
    static void burst(PoseStack pose, VertexConsumer buffer, Vec3 center, long seed, float tick, double radius, float alpha, int forks) {
        for (int i = 0; i < forks; ++i) {
            double yaw = i * Math.PI * 2D / forks + noise(seed, 0), pitch = noise(seed + i, 1);
            Vec3 direction = new Vec3(Math.cos(yaw), pitch, Math.sin(yaw)).m_82541_();
            arc(pose, buffer, center.m_82549_(direction.m_82490_(radius*0.15D)), center.m_82549_(direction.m_82490_(radius)), seed + i*17L, tick, 0.004D, alpha, 3, radius*0.17D, false);
        }
    }

    static void ring(PoseStack pose, VertexConsumer buffer, Vec3 center, double radius, float tick, long seed, float alpha, double cubicHeight) {
        int steps = 40; Vec3 previous = null;
        for (int i = 0; i <= steps; ++i) {
            double angle = i * Math.PI * 2D / steps;
            // Jitter reaches up to min(0.14, 6% of radius) and is forced to zero at the first and
            // last points, so the 41-point loop closes exactly.
            double r = radius + (i == 0 || i == steps ? 0D : drift(seed+i,tick) * Math.min(0.14D, radius*0.06D));
            Vec3 point = center.m_82520_(Math.cos(angle)*r, Math.sin(angle*3D + tick*0.05D)*cubicHeight, Math.sin(angle)*r);
            // Segments ending at i = 10, 20, 30 and 40 are skipped, which leaves four gaps and 36
            // drawn segments.
            if (previous != null && i % 10 != 0) wire(pose, buffer, previous, point, 0.011D, alpha);
            previous = point;
        }
    }

    public static void cocoon(PoseStack pose, VertexConsumer buffer, Vec3 center, float tick, float alpha) {
        ring(pose, buffer, center.m_82520_(0,0.06D,0), 1.18D, tick, 301L, alpha*0.55F, 0.02D);
        for (int meridian = 0; meridian < 8; ++meridian) {
            double yaw = meridian * Math.PI / 4D; Vec3 previous = null;
            for (int i = 0; i <= 12; ++i) {
                // a runs from 0 to π, so ring goes from +1.15 to -1.15: each meridian arches over
                // the top to the opposite side, rising from 0.12 to 0.77, and meridians four apart
                // trace the same path.
                double a = i * Math.PI / 12D, ring = 1.15D * Math.cos(a), y = 0.12D + 0.65D*Math.sin(a);
                Vec3 point = center.m_82520_(Math.cos(yaw)*ring, y + drift(meridian*17+i,tick)*0.035D, Math.sin(yaw)*ring);
                // The skipped segment index follows meridian % 5, so the gaps are staggered even
                // where paths overlap.
                if (previous != null && i % 5 != meridian % 5) wire(pose, buffer, previous, point, 0.006D, alpha*0.55F);
                previous = point;
            }
        }
        burst(pose, buffer, center.m_82520_(0,0.55D,0), 91L, tick, 0.2D, alpha*0.6F, 5);
    }

    public static void effect(String kind, Vec3 start, Vec3 end, PoseStack pose, VertexConsumer buffer, float tick, int lifetime, long seed) {
        // life is the elapsed fraction, with lifetime floored at 1 to avoid dividing by zero;
        // alpha stays 1 until life 0.75 and then falls linearly, for example 0.4 at life 0.9.
        float life = Math.max(0F, Math.min(1F, tick / Math.max(1, lifetime))); float alpha = Math.min(1F, (1F-life)*4F);
        // kind is matched exactly, and a null kind throws; any unmatched kind, including "return",
        // falls to the final spiral branch.
        if (kind.equals("bolt")) {
            float flicker = alpha*(0.65F + 0.22F*(float)Math.cos(tick*0.35D));
            // Each later bolt is thinner, dimmer and swings wider; divisions take 1.6 per unit of
            // length, clamped to 5..28, so a 10-unit bolt uses 16.
            for (int bolt = 0; bolt < 3; ++bolt) arc(pose, buffer, start, end, seed + bolt*107L, tick, 0.025D/(bolt+1), flicker/(bolt+1), Math.min(28, Math.max(5,(int)(start.m_82554_(end)*1.6D))), 0.3D + bolt*0.12D, true);
            burst(pose, buffer, end, seed, tick, 0.2D + 0.38D*life, alpha, 9);
        } else if (kind.equals("dash")) {
            Vec3[] frame = basis(end.m_82546_(start));
            // i = 0 and 2 shift by -0.15 and +0.15 along frame[0], and i = 1 shifts by zero, which
            // gives three parallel streaks.
            for (int i = 0; i < 3; ++i) { Vec3 offset = frame[i%2].m_82490_((i-1)*0.15D); arc(pose, buffer, start.m_82549_(offset), end.m_82549_(offset), seed+i, tick, 0.009D, alpha*0.6F, 24, 0.18D, true); }
            burst(pose, buffer, end, seed+3L, tick, 0.3D + life*0.6D, alpha, 10);
        } else if (kind.equals("absorb")) {
            Vec3[] frame = basis(end.m_82546_(start));
            // Twelve dashes slide toward end at 0.045 per tick and wrap; each reaches back 0.05 of
            // the path, clamped at start, and bows out by up to 0.15 mid-way.
            for (int i = 0; i < 12; ++i) { double t = ((tick*0.045D + i/12D) % 1D + 1D) % 1D; Vec3 p = start.m_165921_(end, t), off = frame[i%2].m_82490_(Math.sin(t*Math.PI)*0.15D); wire(pose, buffer, p.m_82549_(off), start.m_165921_(end, Math.max(0D,t-0.05D)).m_82549_(off), 0.006D, alpha*0.8F); }
            arc(pose, buffer, start, end, seed, tick, 0.004D, alpha*0.3F, 12, 0.12D, true); burst(pose, buffer, end, seed+5L, tick, 0.2D, alpha, 5);
        } else if (kind.equals("field")) {
            ring(pose, buffer, start.m_82520_(0,0.09D,0), 4D, tick, seed, alpha*0.6F, 0.035D);
            // Nine arcs reach points at 3.85, just inside the radius-4 ring, with bursts at i = 0,
            // 3 and 6.
            for (int i = 0; i < 9; ++i) { double yaw=i*Math.PI*2D/9D; Vec3 pillar=start.m_82520_(Math.cos(yaw)*3.85D,0.1D,Math.sin(yaw)*3.85D); arc(pose, buffer, start.m_82520_(0,0.12D,0), pillar, seed+i, tick, 0.006D, alpha*0.4F, 10, 0.15D, true); if (i%3==0) burst(pose, buffer, pillar.m_82520_(0,0.1D,0), seed+i+40L, tick, 0.4D, alpha*0.55F, 4); }
        } else if (kind.equals("cocoon")) {
            cocoon(pose, buffer, end, tick, alpha);
        } else if (kind.equals("surge")||kind.equals("overload")) {
            // The radius follows a quarter sine to 9 for overload or 5 for surge, reaching full
            // size at life 2/3 and never falling below 0.1.
            boolean heavy=kind.equals("overload"); double radius=Math.max(0.1D,(heavy?9:5)*Math.sin(Math.min(1D,life*1.5D)*Math.PI/2D));
            ring(pose, buffer, start.m_82520_(0,-0.85D,0), radius, tick, seed, alpha, 0.06D);
            // Target heights vary between -0.55 and 0.25 at twice the yaw frequency.
            for (int i = 0; i < (heavy?14:9); ++i) { double yaw=i*Math.PI*2D/(heavy?14:9); Vec3 target=start.m_82520_(Math.cos(yaw)*radius,-0.55D+Math.abs(Math.sin(yaw*2D))*0.8D,Math.sin(yaw)*radius); arc(pose, buffer, start, target, seed+i, tick, 0.012D, alpha*0.65F, 8, 0.25D, true); }
            // The center burst shrinks from 0.55 as life runs out, floored at 0.1.
            burst(pose, buffer, start, seed+100L, tick, Math.max(0.1D, 0.55D*(1F-life)), alpha, 10);
        } else {
            // "return" plays the spiral backwards by running progress from 1 down to 0.
            double progress = kind.equals("return") ? 1F-life : life;
            // Five strands climb from 0.7 below start to 1.0 above it, with width scaled by
            // sin(π·progress), which peaks at progress 0.5; the 0.05 floor keeps the start from
            // zero width, but progress 1 shrinks it to nothing.
            for (int strand = 0; strand < 5; ++strand) { Vec3 previous=null; for (int i=0;i<=14;++i){ double t=i/14D, spiral=t*Math.PI*3D+tick*0.12D+strand*Math.PI*0.4D, radius=(0.12D+0.27D*Math.sin(t*Math.PI))*Math.sin(Math.PI*Math.max(0.05D,progress)); Vec3 p=start.m_82520_(Math.cos(spiral)*radius,t*1.7D-0.7D,Math.sin(spiral)*radius); if(previous!=null)wire(pose, buffer, previous,p,0.007D,alpha*0.65F); previous=p;} }
            burst(pose, buffer, start, seed, tick, 0.3D + life*0.6D, alpha, 10);
        }
    }
}
