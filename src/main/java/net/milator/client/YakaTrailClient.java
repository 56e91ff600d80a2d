/*
 * Records time-stamped positions of every live YakaArrowEntity in the current level and draws them
 * as fading, camera-facing ribbons that outlast the arrow for LIFE ticks. Each AFTER_PARTICLES
 * render samples arrows into per-UUID histories, prunes old points and meshes the rest into quads
 * in four layered passes. Both handlers drop all trails when the client's level object changes.
 * requestPreview arms a flag that the next end-phase tick consumes to run smoke, an offscreen
 * render and lifetime check that writes a PNG and throws IllegalStateException on failure.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.YakaArrowEntity;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class YakaTrailClient {
    /**
     * Lifetime in ticks, measured against level time plus partial tick; a point stamped 10
     * survives at now 32 (age 22) but is pruned at now 33.
     */
    static final double LIFE = 22;
    /**
     * Entries outlive their arrow and are removed only once pruning empties them; render admits
     * new arrows only while fewer than 128 are tracked.
     */
    static final Map<UUID, History> TRAILS = new HashMap<>();
    /**
     * Kept as Object and compared by identity only, to notice a level change.
     */
    static Object world;
    static boolean preview;

    record Point(Vec3 pos, double time) { }

    static final class History {
        final Deque<Point> points = new ArrayDeque<>();

        void prune(double now) {
            while (!points.isEmpty() && now - points.getFirst().time > LIFE) points.removeFirst();
        }

        void sample(Vec3 position, double now) {
            prune(now);
            // Time running backward or a jump whose m_82557_ value exceeds 64*64 starts the trail
            // afresh rather than stretching a ribbon across the gap.
            if (!points.isEmpty() && (now < points.getLast().time || points.getLast().pos.m_82557_(position) > 64 * 64)) {
                points.clear();
            }
            // Because && binds tighter than ||, a point is appended when the deque is empty, or
            // when at least 0.25 ticks have passed and the position has moved.
            if (points.isEmpty() || now - points.getLast().time >= 0.25 && points.getLast().pos.m_82557_(position) > 1e-4) {
                points.addLast(new Point(position, now));
            }
            while (points.size() > 256) points.removeFirst();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_) {
            TRAILS.clear();
            world = mc.f_91073_;
        }
        // Waits until m_91265_ returns null and GameRenderer.m_172811_ is non-null before running
        // the offscreen check.
        if (preview && mc.m_91265_() == null && GameRenderer.m_172811_() != null) {
            // Cleared before smoke runs, so a throwing check is not retried every tick.
            preview = false;
            smoke();
            mc.m_91395_();
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (world != mc.f_91073_) {
            TRAILS.clear();
            world = mc.f_91073_;
        }
        double now = mc.f_91073_.m_46467_() + event.getPartialTick();
        var entities = mc.f_91073_.m_104735_();
        for (Entity entity : entities) {
            if (entity instanceof YakaArrowEntity arrow && !arrow.m_213877_()
                    && (TRAILS.containsKey(arrow.m_20148_()) || TRAILS.size() < 128)) {
                // Samples the interpolated position shifted 0.48 units against m_20154_ so the
                // ribbon sits behind the arrow's position.
                Vec3 base = arrow.m_20318_(event.getPartialTick()).m_82546_(arrow.m_20154_().m_82490_(0.48));
                TRAILS.computeIfAbsent(arrow.m_20148_(), id -> new History()).sample(base, now);
            }
        }

        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
        VertexConsumer lines = buffer.m_6299_(YakaTrailRenderType.LINE);
        Vec3 camera = event.getCamera().m_90583_();
        // Pruning here, not in sample, lets trails of removed arrows fade out and then be dropped
        // through the iterator without concurrent modification.
        for (var iterator = TRAILS.values().iterator(); iterator.hasNext();) {
            History history = iterator.next();
            history.prune(now);
            if (history.points.isEmpty()) {
                iterator.remove();
                continue;
            }
            // Copied so mesh can index the points.
            mesh(new ArrayList<>(history.points), now, camera, event.getPoseStack(), lines);
        }
        buffer.m_109912_(YakaTrailRenderType.LINE);
    }

    static void mesh(List<Point> raw, double now, Vec3 camera, PoseStack pose, VertexConsumer lines) {
        if (raw.size() < 2) return;
        List<Point> curve = new ArrayList<>();
        // Each raw segment b to c yields three spline samples at t = 0, 1/3 and 2/3, with
        // neighbours clamped at the ends; n raw points become 3(n-1)+1 curve points, e.g. 34 give
        // 100.
        for (int i = 0; i < raw.size() - 1; i++) {
            Point a = raw.get(Math.max(0, i - 1)), b = raw.get(i), c = raw.get(i + 1),
                    d = raw.get(Math.min(raw.size() - 1, i + 2));
            for (int sub = 0; sub < 3; sub++) {
                double t = sub / 3.0;
                curve.add(new Point(CosmicStaffTrail.spline(a.pos, b.pos, c.pos, d.pos, t),
                        b.time + (c.time - b.time) * t));
            }
        }
        curve.add(raw.get(raw.size() - 1));

        // Four passes draw the same curve from wide faint glow (radius 0.12, alpha 0.12) to thin
        // bright core (0.007, alpha 1).
        for (int pass = 0; pass < 4; pass++) {
            Vec3 lastLeft = null;
            Vec3 lastRight = null;
            Vec3 lastAxis = null;
            float lastAlpha = 0;
            for (int i = 0; i < curve.size(); i++) {
                Point current = curve.get(i);
                // Central difference, one-sided at the two ends.
                Vec3 forward = curve.get(Math.min(curve.size() - 1, i + 1)).pos
                        .m_82546_(curve.get(Math.max(0, i - 1)).pos).m_82541_();
                // Perpendicular to both the trail direction and the view ray, so the ribbon faces
                // the camera; falls back to the up axis, then X, when these are nearly parallel.
                Vec3 axis = forward.m_82537_(camera.m_82546_(current.pos)).m_82541_();
                if (axis.m_82556_() < 1e-3) axis = forward.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                if (axis.m_82556_() < 1e-3) axis = new Vec3(1, 0, 0);
                // Flipping to agree with the previous axis keeps adjacent quads from twisting into
                // a bow tie.
                if (lastAxis != null && axis.m_82526_(lastAxis) < 0) axis = axis.m_82490_(-1);
                lastAxis = axis;

                double age = Math.max(0, now - current.time);
                // Fades out over the last 10 ticks of its life.
                double lifeAlpha = Math.max(0, Math.min(1, (LIFE - age) / 10.0));
                // Width shrinks with age: at age 17, head = 0.30 + 0.70 * 5/22 ≈ 0.459, so pass 0
                // has radius ≈ 0.055 and alpha 0.5 * 0.12 = 0.06.
                double head = 0.30 + 0.70 * Math.max(0, 1 - age / LIFE);
                double radius = head * (pass == 0 ? 0.12 : pass == 1 ? 0.055 : pass == 2 ? 0.022 : 0.007);
                float alpha = (float) (lifeAlpha * (pass == 0 ? 0.12 : pass == 1 ? 0.32 : pass == 2 ? 0.95 : 1));
                Vec3 left = current.pos.m_82549_(axis.m_82490_(radius));
                Vec3 right = current.pos.m_82546_(axis.m_82490_(radius));
                // Each quad joins the previous cross-section to the current one, with positions
                // made camera-relative to match the pose matrix.
                if (lastLeft != null) {
                    vertex(lines, pose, lastLeft.m_82546_(camera), lastAlpha, pass);
                    vertex(lines, pose, lastRight.m_82546_(camera), lastAlpha, pass);
                    vertex(lines, pose, right.m_82546_(camera), alpha, pass);
                    vertex(lines, pose, left.m_82546_(camera), alpha, pass);
                }
                lastLeft = left;
                lastRight = right;
                lastAlpha = alpha;
            }
        }
    }

    /**
     * Passes 0 to 2 are near pure red; pass 3 adds green and blue for a paler core.
     */
    static void vertex(VertexConsumer lines, PoseStack pose, Vec3 p, float a, int pass) {
        lines.m_252986_(pose.m_85850_().m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(1, pass == 3 ? 0.65f : 0.015f, pass == 3 ? 0.5f : 0.035f, a).m_5752_();
    }

    static void requestPreview() {
        preview = true;
    }

    static void smoke() {
        History history = new History();
        // Times run 0 to 44.5 in steps of 0.5 and x from -5 in steps of 1/9.
        for (int i = 0; i < 90; i++) {
            history.sample(new Vec3(-5 + i / 9.0, Math.sin(i * 0.07) * 1.5, 0), i * 0.5);
        }
        // At now 50 points older than 22 ticks go, leaving times 28 to 44.5, i.e. 34 points.
        history.prune(50);
        if (history.points.size() < 2) throw new IllegalStateException("Recall erased lingering trail");

        Minecraft mc = Minecraft.m_91087_();
        TextureTarget fbo = new TextureTarget(640, 320, true, Minecraft.f_91002_);
        fbo.m_83931_(0.012f, 0.018f, 0.026f, 1);
        fbo.m_83954_(Minecraft.f_91002_);
        fbo.m_83947_(true);
        // Projection, sorting and model-view are saved so the finally block can restore them for
        // the main render.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack model = RenderSystem.getModelViewStack();
        model.m_85836_();
        model.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 640, 320, 0, -1000, 1000), VertexSorting.f_276633_);
            PoseStack pose = new PoseStack();
            pose.m_252880_(320, 160, 0);
            // Scale 50 with flipped y maps world units to pixels around the centre, y up; x from
            // 1.2 to 4.9 lands near pixels 381 to 564.
            pose.m_85841_(50, -50, 1);
            MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();
            mesh(new ArrayList<>(history.points), 50, new Vec3(0, 0, 10), pose, buffer.m_6299_(YakaTrailRenderType.LINE));
            buffer.m_109912_(YakaTrailRenderType.LINE);
            try (NativeImage image = new NativeImage(640, 320, false)) {
                RenderSystem.bindTexture(fbo.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                int red = 0;
                for (int y = 0; y < 320; y++) {
                    for (int x = 0; x < 640; x++) {
                        int c = image.m_84985_(x, y);
                        // Counts pixels whose low byte exceeds 150 and next byte stays below 130.
                        if ((c & 255) > 150 && ((c >> 8) & 255) < 130) red++;
                    }
                }
                image.m_85066_(Path.of("yaka-trail-preview.png"));
                if (red < 100) throw new IllegalStateException("Trail did not render red pixels: " + red);
                System.out.println("SKIPZ_YAKA_TRAIL_GPU_PASS: " + red
                        + " red pixels; saved yaka-trail-preview.png");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // Restoration runs even when the pixel check throws, then the main render target is
            // bound again.
            model.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            fbo.m_83930_();
            mc.m_91385_().m_83947_(true);
        }
        // The newest point is stamped 44.5, so at 65.5 its age 21 must survive, and at 66.6 its
        // age 22.1 must be gone.
        history.prune(65.5);
        if (history.points.isEmpty()) {
            throw new IllegalStateException("Trail expired before its 22-tick lifetime");
        }
        history.prune(66.6);
        if (!history.points.isEmpty()) {
            throw new IllegalStateException("Trail never expires");
        }
        System.out.println("SKIPZ_YAKA_TRAIL_LIFETIME_PASS: lingers independently of arrow; expires after 1.1 seconds");
    }
}
