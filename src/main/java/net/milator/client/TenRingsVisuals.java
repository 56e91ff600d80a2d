package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.phys.Vec3;
import net.milator.TenRingsConstruct;

/**
 * Ring glow, trails and technique shapes, all drawn as coloured quads into
 * YakaTrailRenderType.LINE. World-space shapes take the camera position and emit their vertices
 * relative to it, like TenRingsClient.line.
 */
final class TenRingsVisuals
{
    /** Trail length in client ticks. */
    static final int TRAIL = 8;
    /**
     * Ring positions per construct entity id, one list per client tick, oldest first. Filled by
     * tick and read by trails.
     */
    static final Map<Integer, ArrayDeque<List<Vec3>>> HISTORY = new HashMap<>();

    /** Forgets every trail, for a level change. */
    static void clear()
    {
        HISTORY.clear();
    }

    /**
     * Records where each construct's rings are this tick and drops the history of constructs that
     * are gone.
     */
    static void tick(final Collection<TenRingsConstruct> constructs)
    {
        final Set<Integer> live = new HashSet<>();
        for (final TenRingsConstruct ring : constructs)
        {
            live.add(ring.m_19879_());
            final int count = Integer.bitCount(ring.mask());
            final List<Vec3> now = new ArrayList<>();
            for (int ordinal = 0; ordinal < count; ++ordinal)
                now.add(TenRingsClient.ringPosition(ring, ordinal, count, 0F));
            final ArrayDeque<List<Vec3>> past = HISTORY.computeIfAbsent(ring.m_19879_(), id -> new ArrayDeque<>());
            past.addLast(now);
            while (past.size() > TRAIL) past.removeFirst();
        }
        HISTORY.keySet().retainAll(live);
    }

    /** Core and glow colours: pale and deep blue, or pale and deep gold. */
    static float[] colour(final boolean gold, final boolean core)
    {
        return gold ? core ? new float[] {1F, .9F, .55F} : new float[] {1F, .68F, .16F}
            : core ? new float[] {.7F, .95F, 1F} : new float[] {.12F, .5F, 1F};
    }

    static void vertex(final VertexConsumer buffer, final PoseStack pose, final Vec3 point,
        final float[] rgb, final float alpha)
    {
        buffer.m_252986_(pose.m_85850_().m_252922_(), (float)point.f_82479_, (float)point.f_82480_,
            (float)point.f_82481_).m_85950_(rgb[0], rgb[1], rgb[2], Math.max(0F, Math.min(1F, alpha))).m_5752_();
    }

    static void quad(final VertexConsumer buffer, final PoseStack pose, final Vec3 a, final Vec3 b,
        final Vec3 c, final Vec3 d, final float[] rgb, final float alpha)
    {
        for (final Vec3 point : new Vec3[] {a, b, c, d}) vertex(buffer, pose, point, rgb, alpha);
    }

    /**
     * Glow around one ring in the pose's own frame: a band of radius 0.3 in the x-z plane, each
     * of its 24 segments flickering with time, plus a short upright wall so it still shows edge-on.
     * A wide faint pass goes under a thin bright one.
     */
    static void halo(final VertexConsumer buffer, final PoseStack pose, final boolean gold,
        final float time)
    {
        for (int pass = 0; pass < 2; ++pass)
        {
            final double half = pass == 0 ? .07D : .022D;
            final float[] rgb = colour(gold, pass == 1);
            for (int i = 0; i < 24; ++i)
            {
                final double a = i * Math.PI / 12D;
                final double b = a + Math.PI / 12D;
                final float alpha = (pass == 0 ? .2F : .75F) * (.75F + .25F * (float)Math.sin(time * .3F + i));
                quad(buffer, pose, flat(.3D - half, a), flat(.3D + half, a), flat(.3D + half, b),
                    flat(.3D - half, b), rgb, alpha);
                quad(buffer, pose, flat(.3D, a).m_82520_(0D, -half, 0D), flat(.3D, a).m_82520_(0D, half, 0D),
                    flat(.3D, b).m_82520_(0D, half, 0D), flat(.3D, b).m_82520_(0D, -half, 0D), rgb, alpha);
            }
        }
    }

    static Vec3 flat(final double radius, final double angle)
    {
        return new Vec3(Math.cos(angle) * radius, 0D, Math.sin(angle) * radius);
    }

    /**
     * A closed loop of 49 points (the last equals the first) on a circle about center, tilted
     * about the x axis by tilt radians from the horizontal; time turns the loop's starting point.
     */
    static List<Vec3> orbit(final Vec3 center, final double radius, final double tilt,
        final double time)
    {
        final List<Vec3> points = new ArrayList<>();
        for (int step = 0; step <= 48; ++step)
        {
            final double angle = step * Math.PI * 2D / 48D + time * .25D;
            points.add(center.m_82520_(Math.cos(angle) * radius, Math.sin(angle) * radius * Math.sin(tilt),
                Math.sin(angle) * radius * Math.cos(tilt)));
        }
        return points;
    }

    /**
     * Camera-facing band along the points, in three passes like TenRingsClient.line: wide faint
     * glow, middle band, thin bright core. With taper the band narrows and fades toward the first
     * point, as a trail does toward its oldest end.
     */
    static void ribbon(final List<Vec3> points, final Vec3 eye, final PoseStack pose,
        final VertexConsumer buffer, final float alpha, final double width, final boolean gold,
        final boolean taper)
    {
        for (int pass = 0; pass < 3; ++pass)
        for (int end = 1; end < points.size(); ++end)
        {
            final Vec3 begin = points.get(end - 1);
            final Vec3 finish = points.get(end);
            if (finish.m_82557_(begin) < 1.0E-6D) continue;
            final double from = taper ? (end - 1D) / (points.size() - 1) : 1D;
            final double to = taper ? end / (points.size() - 1D) : 1D;
            final double scale = width * (pass == 0 ? 2.5D : pass == 1 ? 1D : .3D);
            final Vec3 right = finish.m_82546_(begin).m_82537_(eye.m_82546_(begin)).m_82541_();
            final float layer = alpha * (pass == 0 ? .13F : pass == 1 ? .65F : 1F);
            final float[] rgb = colour(gold, pass == 2);
            vertex(buffer, pose, begin.m_82549_(right.m_82490_(scale * from)).m_82546_(eye), rgb, layer * (float)from);
            vertex(buffer, pose, begin.m_82546_(right.m_82490_(scale * from)).m_82546_(eye), rgb, layer * (float)from);
            vertex(buffer, pose, finish.m_82546_(right.m_82490_(scale * to)).m_82546_(eye), rgb, layer * (float)to);
            vertex(buffer, pose, finish.m_82549_(right.m_82490_(scale * to)).m_82546_(eye), rgb, layer * (float)to);
        }
    }

    /** A tapering trail behind each ring, through its recorded positions up to where it is now. */
    static void trails(final TenRingsConstruct ring, final List<Vec3> positions, final Vec3 eye,
        final PoseStack pose, final VertexConsumer buffer, final float alpha)
    {
        final ArrayDeque<List<Vec3>> past = HISTORY.get(ring.m_19879_());
        if (past == null) return;
        for (int ordinal = 0; ordinal < positions.size(); ++ordinal)
        {
            final List<Vec3> path = new ArrayList<>();
            for (final List<Vec3> tick : past) if (ordinal < tick.size()) path.add(tick.get(ordinal));
            path.add(positions.get(ordinal));
            ribbon(path, eye, pose, buffer, alpha * .8F, .06D, ring.gold(), true);
        }
    }

    /**
     * The shape of each technique around its rings: guard loops, the tether's line through the
     * rings to its target, the vault's disc under the feet, the pulse's widening ring, strike
     * lines from the caster and the vortex's field, which bursts once it collapses.
     */
    static void technique(final TenRingsConstruct ring, final List<Vec3> positions,
        final Vec3 center, final Vec3 eye, final PoseStack pose, final VertexConsumer buffer,
        final float time, final float alpha)
    {
        if (positions.isEmpty()) return;
        final boolean gold = ring.gold();
        switch (ring.kind())
        {
            case TenRingsConstruct.GUARD ->
            {
                ribbon(orbit(center, 1.85D, .35D, time), eye, pose, buffer, alpha * .35F, .04D, gold, false);
                ribbon(orbit(center, 1.85D, -.35D, -time), eye, pose, buffer, alpha * .35F, .04D, gold, false);
            }
            case TenRingsConstruct.TETHER ->
            {
                final List<Vec3> line = new ArrayList<>();
                line.add(center);
                line.addAll(positions);
                line.add(ring.end());
                ribbon(line, eye, pose, buffer, alpha, .05D, gold, false);
            }
            case TenRingsConstruct.VAULT ->
                ribbon(orbit(center.m_82520_(0D, -.95D, 0D), .65D, 0D, time), eye, pose, buffer, alpha * .6F, .05D, gold, false);
            case TenRingsConstruct.PULSE ->
                ribbon(orbit(center, positions.get(0).m_82546_(center).m_165924_(), 0D, time), eye, pose,
                    buffer, alpha * .5F, .08D, gold, false);
            case TenRingsConstruct.STRIKE ->
            {
                for (final Vec3 position : positions)
                    ribbon(List.of(center, position), eye, pose, buffer, alpha * .7F, .04D, gold, false);
            }
            case TenRingsConstruct.VORTEX ->
            {
                final double radius = positions.get(0).m_82546_(ring.end()).m_165924_();
                ribbon(orbit(ring.end(), radius, .2D, time), eye, pose, buffer, alpha * .5F, .06D, gold, false);
                // From age 20 the field collapses and the rings fly apart (TenRingsClient.ringPosition).
                if (time >= 20F) burst(buffer, pose, ring.end(), eye, radius, time, alpha, gold);
            }
            default ->
            {
            }
        }
    }

    /**
     * Twelve rays from point, spread by the golden angle, each a square tube reaching from a
     * quarter of radius to a length that pulses with time, plus a ring of radius about point. The
     * tubes face every way, so the burst needs no view direction.
     */
    static void burst(final VertexConsumer buffer, final PoseStack pose, final Vec3 point,
        final Vec3 eye, final double radius, final float time, final float alpha, final boolean gold)
    {
        final Vec3 origin = point.m_82546_(eye);
        final double reach = radius * (.75D + .25D * Math.sin(time * .5D));
        for (int i = 0; i < 12; ++i)
        {
            final Vec3 direction = new Vec3(Math.cos(i * 2.399963D), (i * 7 % 11 - 5) / 6D,
                Math.sin(i * 2.399963D)).m_82541_();
            tube(buffer, pose, origin.m_82549_(direction.m_82490_(radius * .25D)),
                origin.m_82549_(direction.m_82490_(reach)), radius * .035D, colour(gold, false), alpha * .6F);
            tube(buffer, pose, origin.m_82549_(direction.m_82490_(radius * .3D)),
                origin.m_82549_(direction.m_82490_(reach * .85D)), radius * .012D, colour(gold, true), alpha);
        }
        for (int i = 0; i < 24; ++i)
            tube(buffer, pose, origin.m_82549_(flat(radius, i * Math.PI / 12D)),
                origin.m_82549_(flat(radius, (i + 1) * Math.PI / 12D)), radius * .02D, colour(gold, false), alpha * .8F);
    }

    /** Four quads round the segment from start to end, thickness out from its axis. */
    static void tube(final VertexConsumer buffer, final PoseStack pose, final Vec3 start,
        final Vec3 end, final double thickness, final float[] rgb, final float alpha)
    {
        final Vec3 axis = end.m_82546_(start);
        if (axis.m_82556_() < 1.0E-8D) return;
        final Vec3 direction = axis.m_82541_();
        // A near-vertical segment takes x as the reference axis, since its cross product with y
        // would vanish.
        final Vec3 base = Math.abs(direction.f_82480_) > .9D ? new Vec3(1D, 0D, 0D) : new Vec3(0D, 1D, 0D);
        final Vec3 side = direction.m_82537_(base).m_82541_().m_82490_(thickness);
        final Vec3 up = direction.m_82537_(side);
        final Vec3[] corners = {side.m_82549_(up), side.m_82546_(up), side.m_82490_(-1D).m_82546_(up),
            side.m_82490_(-1D).m_82549_(up)};
        for (int i = 0; i < 4; ++i)
            quad(buffer, pose, start.m_82549_(corners[i]), start.m_82549_(corners[(i + 1) % 4]),
                end.m_82549_(corners[(i + 1) % 4]), end.m_82549_(corners[i]), rgb, alpha);
    }
}
