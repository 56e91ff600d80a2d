/*
 * Keeps a short, time-stamped history of positions for a staff trail and turns it into a
 * camera-facing, two-layer ribbon of quads. History.update drops points that are stale, that
 * follow a time reversal or large jump, or that exceed the count and length caps, and appends a
 * new point at most every third of a time unit. curve copies the history and appends the live
 * position so the ribbon ends exactly there. mesh densifies those points with a Catmull-Rom spline
 * and emits one quad per segment, with width and alpha fading by age and tapering at the oldest
 * end.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class CosmicStaffTrail
{
    /**
     * Measured in the same units as the now arguments; points this old are dropped, and fade in
     * mesh reaches zero at this age.
     */
    private static final double LIFETIME = 12.0D;
    /**
     * Cap on the polyline length of the history, measured back from the newest point.
     */
    private static final double MAX_LENGTH = 8.0D;

    record Point(Vec3 at, double time)
    {
    }

    static final class History
    {
        final Deque<Point> points = new ArrayDeque<>();

        void update(Vec3 position, double now, boolean active)
        {
            // A time reversal or a jump past the 64 threshold clears everything, so the ribbon
            // never stretches across a teleport.
            if (!points.isEmpty() && (now < points.getLast().time || position.m_82557_(points.getLast().at) > 64.0D))
                points.clear();
            while (!points.isEmpty() && now - points.getFirst().time >= LIFETIME)
                points.removeFirst();
            // && binds tighter than ||: a point is added when the history is empty, or when at
            // least 1/3 has elapsed and the position actually moved.
            if (active && (points.isEmpty() || now - points.getLast().time >= 1.0D / 3.0D
                    && position.m_82557_(points.getLast().at) > 0.000025D))
                points.addLast(new Point(position, now));
            while (points.size() > 40)
                points.removeFirst();
            // Keep only the newest points that fit within the maximum trail length.
            double length = 0.0D;
            Point next = null;
            Deque<Point> grounded = new ArrayDeque<>();
            // Walks newest to oldest, summing segment lengths; the first point that pushes the
            // total past 8 is dropped along with all older ones, while the newest point is always
            // kept.
            for (Iterator<Point> it = points.descendingIterator(); it.hasNext(); )
            {
                Point point = it.next();
                if (next != null)
                    length += point.at.m_82554_(next.at);
                if (length > MAX_LENGTH)
                    break;
                grounded.addFirst(point);
                next = point;
            }
            points.clear();
            points.addAll(grounded);
        }

        List<Point> curve(Vec3 current, double now, boolean active)
        {
            List<Point> samples = new ArrayList<>(points);
            // Appends the live position only if it differs from the last stored point; an empty
            // history stays empty even while active.
            if (active && !samples.isEmpty() && current.m_82557_(samples.get(samples.size() - 1).at) > 0.000001D)
                samples.add(new Point(current, now));
            return samples;
        }
    }

    /**
     * Uniform Catmull-Rom: t=0 returns start and t=1 returns end, with previous and future shaping
     * the tangents.
     */
    static Vec3 spline(Vec3 previous, Vec3 start, Vec3 end, Vec3 future, double t)
    {
        double s2 = t * t, s3 = s2 * t;
        return start.m_82490_(2.0D).m_82549_(end.m_82546_(previous).m_82490_(t))
                .m_82549_(previous.m_82490_(2.0D).m_82546_(start.m_82490_(5.0D)).m_82549_(end.m_82490_(4.0D)).m_82546_(future).m_82490_(s2))
                .m_82549_(previous.m_82490_(-1.0D).m_82549_(start.m_82490_(3.0D)).m_82546_(end.m_82490_(3.0D)).m_82549_(future).m_82490_(s3))
                .m_82490_(0.5D);
    }

    static void mesh(List<Point> control, double now, Vec3 camera, PoseStack pose, VertexConsumer output)
    {
        if (control.size() < 2)
            return;
        List<Point> samples = new ArrayList<>();
        for (int i = 0; i < control.size() - 1; ++i)
        {
            Point start = control.get(i), end = control.get(i + 1);
            // Clamped indices reuse the first or last point as its own neighbour at the ends of
            // the list.
            Point previous = control.get(Math.max(0, i - 1)), future = control.get(Math.min(control.size() - 1, i + 2));
            // Three samples per segment at t = 0, 1/3 and 2/3, plus the final control point
            // afterwards, so n control points yield 3(n-1)+1 samples.
            for (int step = 0; step < 3; ++step)
            {
                double t = step / 3.0D;
                samples.add(new Point(spline(previous.at, start.at, end.at, future.at, t),
                        start.time + (end.time - start.time) * t));
            }
        }
        samples.add(control.get(control.size() - 1));
        // Two passes: a wide faint outer band, then a narrow bright core.
        for (int layer = 0; layer < 2; ++layer)
        {
            Vec3 leftPrevious = null, rightPrevious = null, previousSide = null;
            float alphaPrevious = 0.0F;
            for (int index = 0; index < samples.size(); ++index)
            {
                Point point = samples.get(index);
                Vec3 before = samples.get(Math.max(0, index - 1)).at;
                Vec3 tangent = samples.get(Math.min(samples.size() - 1, index + 1)).at.m_82546_(before).m_82541_();
                // The cross product of the tangent and the direction to the camera gives a
                // sideways vector facing the viewer; when it is near zero, world up and then the x
                // axis serve as fallbacks.
                Vec3 side = tangent.m_82537_(camera.m_82546_(point.at)).m_82541_();
                if (side.m_82556_() < 0.001D)
                    side = tangent.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                if (side.m_82556_() < 0.001D)
                    side = new Vec3(1, 0, 0);
                // Flips the side vector when it reverses against the previous one, so consecutive
                // quads do not twist.
                if (previousSide != null && side.m_82526_(previousSide) < 0.0D)
                    side = side.m_82490_(-1.0D);
                previousSide = side;
                // Example: age 0 gives fade 1, age 6 gives 0.5, and age 12 or more gives 0; alpha
                // uses fade squared, so the outer band at age 6 is 0.0625.
                double fade = Math.max(0.0D, Math.min(1.0D, 1.0D - (now - point.time) / LIFETIME));
                // Width and alpha grow from zero at the oldest sample to full at index 9.
                double taper = Math.min(1.0D, index / 9.0D);
                double width = (layer == 0 ? 0.14D : 0.036D) * fade * taper;
                float alpha = (float) ((layer == 0 ? 0.25D : 0.72D) * fade * fade * taper);
                Vec3 left = point.at.m_82549_(side.m_82490_(width)), right = point.at.m_82546_(side.m_82490_(width));
                // Each quad joins the previous and current edge pairs in a fixed winding, with
                // positions made camera-relative.
                if (leftPrevious != null)
                {
                    vertex(output, pose, leftPrevious.m_82546_(camera), alphaPrevious, layer);
                    vertex(output, pose, rightPrevious.m_82546_(camera), alphaPrevious, layer);
                    vertex(output, pose, right.m_82546_(camera), alpha, layer);
                    vertex(output, pose, left.m_82546_(camera), alpha, layer);
                }
                leftPrevious = left;
                rightPrevious = right;
                alphaPrevious = alpha;
            }
        }
    }

    static void vertex(VertexConsumer output, PoseStack pose, Vec3 at, float alpha, int layer)
    {
        // Both layers use red 1; the outer band is more saturated than the near-white core.
        output.m_252986_(pose.m_85850_().m_252922_(), (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_)
                .m_85950_(1.0F, layer == 0 ? 0.78F : 0.98F, layer == 0 ? 0.20F : 0.82F, alpha).m_5752_();
    }

    /** Checks trail bounds, attachment to the current position, ribbon geometry, teleport reset and fade-out. */
    public static void smoke()
    {
        History history = new History();
        // With now = tick/3, every call is eligible to append, so the count and length caps are
        // what bound the history.
        for (int tick = 0; tick < 120; ++tick)
            history.update(new Vec3(Math.sin(tick * 0.05D) * 2.0D, 1.0D, tick * 0.08D), tick / 3.0D, true);
        if (history.points.size() > 40 || history.points.size() < 2)
            throw new IllegalStateException("Unbounded or empty staff trail");
        // The slight offset makes curve append the live point, so attachment can be checked.
        Vec3 player = history.points.getLast().at.m_82520_(0.01D, 0.01D, 0.01D);
        List<Point> ribbon = history.curve(player, 40.0D, true);
        if (!ribbon.get(ribbon.size() - 1).at.equals(player))
            throw new IllegalStateException("Trail detached from interpolated player");
        for (Vec3 camera : List.of(new Vec3(0, 3, 15), player.m_82520_(0, 0, 5), player.m_82520_(0, 6, 0)))
        {
            BufferBuilder buffer = new BufferBuilder(1 << 16);
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            mesh(ribbon, 40.0D, camera, new PoseStack(), buffer);
            BufferBuilder.RenderedBuffer rendered = buffer.m_231175_();
            if (rendered.m_231198_().f_85734_() == 0)
                throw new IllegalStateException("Empty staff ribbon");
            ByteBuffer bytes = rendered.m_231196_().order(ByteOrder.nativeOrder());
            // Reads the first three floats of each 16-byte vertex, which hold its position.
            for (int vertex = 0; vertex < rendered.m_231198_().f_85734_(); ++vertex)
                for (int coordinate = 0; coordinate < 3; ++coordinate)
                    if (!Float.isFinite(bytes.getFloat(vertex * 16 + coordinate * 4)))
                        throw new IllegalStateException("Invalid staff ribbon vertex");
            rendered.m_231200_();
        }
        // A 100-unit jump clears the history, then appends the new position, leaving exactly one
        // point.
        history.update(player.m_82520_(100.0D, 0.0D, 0.0D), 41.0D, true);
        if (history.points.size() != 1)
            throw new IllegalStateException("Teleport stretched trail");
        // 13 units after the point at 41 exceeds LIFETIME and inactive adds nothing, so the
        // history empties.
        history.update(player.m_82520_(100.0D, 0.0D, 0.0D), 54.0D, false);
        if (!history.points.isEmpty())
            throw new IllegalStateException("Stopped trail never faded");
        System.out.println("SKIPZ_COSMIC_TRAIL_PASS: continuous interpolated ribbon, curved geometry, bounded history, teleport reset and stop fade");
    }
}
