/*
 * Keeps a short position history for each nearby bubble owner and draws it as three animated bolt
 * strands, and fades a gold screen overlay in and out while the local player is within a bubble's
 * radius. The client tick handler advances a shared clock, samples each live owner into a trail
 * keyed by entity id, ages out old samples and steps the tint value. The GUI and level render
 * handlers only read that state, interpolating with the partial tick. All state resets whenever
 * the client level object changes.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.TimeBubbleEntity;

/** Client-only presentation: trajectories of nearby Flashtime bubble owners are
 * replayed as a Yaka-colored trail, and the local camera is tinted while it is
 * inside a bubble's radius. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class FlashtimeVisuals {
    /**
     * Trail lifetime in ticks and also the cap on samples per trail; samples older than this are
     * dropped, and draw uses it to scale each segment's fade.
     */
    static final int LIFETIME = 18;
    /**
     * Cap on tracked owners; once full, a new owner gets no trail until an existing trail empties
     * and is removed.
     */
    static final int MAX_OWNERS = 32;

    /**
     * A position plus the shared clock value at which it was taken.
     */
    record Sample(Vec3 at, int tick) {}

    static final class Trail {
        final ArrayDeque<Sample> samples = new ArrayDeque<>();
        int seen;
    }

    /**
     * Keyed by owner entity id; the linked map keeps a stable draw order.
     */
    private static final Map<Integer, Trail> trails = new LinkedHashMap<>();
    /**
     * Used only as an identity marker, compared by reference each tick to detect a level change.
     */
    private static Object world;
    private static int clock;
    /**
     * previousTint and tint are the last two per-tick overlay strengths, each in 0..1, and are
     * interpolated at render time.
     */
    private static float previousTint;
    private static float tint;

    /**
     * Inclusive sphere test on squared distance, so a point exactly on the surface counts:
     * (10,0,0) against radius 10 gives 100 <= 100.
     */
    static boolean contains(Vec3 point, Vec3 center, double radius) {
        return point.m_82557_(center) <= radius * radius;
    }

    static void sample(Trail trail, Vec3 position, int tick) {
        // A jump of more than 16 blocks (squared 256) since the last sample discards the old
        // trail, so no segment spans the gap.
        if (!trail.samples.isEmpty() && trail.samples.getLast().at().m_82557_(position) > 256D)
            trail.samples.clear();
        trail.samples.addLast(new Sample(position, tick));
        trail.seen = tick;
        // Trims from the front until every sample is younger than LIFETIME ticks and at most
        // LIFETIME remain; with one sample per tick, 300 ticks leave 18.
        while (!trail.samples.isEmpty() && (tick - trail.samples.getFirst().tick() >= LIFETIME || trail.samples.size() > LIFETIME))
            trail.samples.removeFirst();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Entity ids from an old level are meaningless in a new one, so trails, clock and tint all
        // restart.
        if (minecraft.f_91073_ != world) {
            world = minecraft.f_91073_;
            trails.clear();
            clock = 0;
            previousTint = tint = 0F;
        }
        ClientLevel level = minecraft.f_91073_;
        // While paused, the clock and tint freeze, so trails neither age nor fade.
        if (level == null || minecraft.m_91104_()) return;
        clock++;
        // Saved before this tick's step so render can interpolate between the two values.
        previousTint = tint;
        boolean inside = false;
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof TimeBubbleEntity bubble) || bubble.m_213877_()) continue;
            Entity owner = level.m_6815_(bubble.ownerId());
            if (owner == null || !owner.m_6084_()) continue;
            // The radius is measured from the owner's position, not the bubble's, and only when
            // the local player passes the checks on this line.
            if (minecraft.f_91074_ != null && !minecraft.f_91074_.m_5833_() && minecraft.m_91288_() == minecraft.f_91074_
                    && contains(minecraft.f_91074_.m_20182_(), owner.m_20182_(), bubble.radius()))
                inside = true;
            // This range cull comes after the tint test, so a distant owner still tints but is not
            // sampled.
            if (minecraft.f_91074_ != null && owner.m_20280_(minecraft.f_91074_) > 96D * 96D) continue;
            Trail trail = trails.get(owner.m_19879_());
            if (trail == null && trails.size() < MAX_OWNERS) {
                trail = new Trail();
                trails.put(owner.m_19879_(), trail);
            }
            if (trail != null) sample(trail, owner.m_20182_(), clock);
        }
        Iterator<Trail> iterator = trails.values().iterator();
        while (iterator.hasNext()) {
            Trail trail = iterator.next();
            // sample() trims only when an owner is sampled, so trails of owners no longer seen age
            // out here; an emptied trail is removed, freeing a slot under MAX_OWNERS.
            while (!trail.samples.isEmpty() && clock - trail.samples.getFirst().tick() >= LIFETIME)
                trail.samples.removeFirst();
            if (trail.samples.isEmpty()) iterator.remove();
        }
        // Rises by 1/6 per tick inside and falls by 0.1 outside, clamped to 0..1: full after 6
        // ticks, gone after 10.
        tint = Math.max(0F, Math.min(1F, tint + (inside ? 1F / 6F : -.1F)));
    }

    @SubscribeEvent
    public static void tint(RenderGuiEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;
        float value = Mth.m_14179_((float) event.getPartialTick(), previousTint, tint);
        if (value <= 0F) return;
        GuiGraphics graphics = event.getGuiGraphics();
        int width = minecraft.m_91268_().m_85445_(), height = minecraft.m_91268_().m_85446_();
        drawTint(graphics, width, height, value);
    }

    static void drawTint(GuiGraphics graphics, int width, int height, float value) {
        // Alpha goes in the top byte: at full strength the full-screen fill has alpha 23 and the
        // edge bands peak at 14, out of 255.
        int gold = 0xFFC52E | ((int)(23F * value) << 24);
        int pale = 0xEAAA14 | ((int)(14F * value) << 24);
        graphics.m_280509_(0, 0, width, height, gold);
        // The top quarter fades from pale at the edge to transparent, and the bottom quarter
        // mirrors it.
        graphics.m_280024_(0, 0, width, height / 4, pale, 0x00EAAA14);
        graphics.m_280024_(0, height * 3 / 4, width, height, 0x00EAAA14, pale);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // All trails write into one line consumer, which is flushed once after the loop.
        VertexConsumer consumer = buffers.m_6299_(YakaTrailRenderType.LINE);
        Vec3 camera = event.getCamera().m_90583_();
        float partial = (float) event.getPartialTick();
        for (Map.Entry<Integer, Trail> entry : trails.entrySet()) {
            Trail trail = entry.getValue();
            // Skips trails whose newest sample is more than 96 blocks from the camera.
            if (trail.samples.isEmpty() || trail.samples.getLast().at().m_82557_(camera) > 96D * 96D) continue;
            // For the local player's own trail, when the option read here is set, draw leaves out
            // the latest two samples.
            boolean localBubbleOwner = minecraft.f_91066_.m_92176_().m_90612_() && minecraft.f_91074_ != null
                    && entry.getKey() == minecraft.f_91074_.m_19879_();
            draw(trail, clock + partial, camera, event.getPoseStack(), consumer, localBubbleOwner);
        }
        buffers.m_109912_(YakaTrailRenderType.LINE);
    }

    static void draw(Trail trail, float current, Vec3 camera, PoseStack pose, VertexConsumer consumer, boolean excludeLatest) {
        List<Sample> samples = new ArrayList<>(trail.samples);
        // Each segment joins two consecutive samples, so at least two are needed; with
        // excludeLatest, a three-sample trail leaves one and draws nothing.
        int drawable = samples.size() - (excludeLatest ? 2 : 0);
        if (drawable < 2) return;
        /* Three crossing, animated lightning strands, each anchored to the
         * trajectory samples. */
        for (int strand = 0; strand < 3; strand++) for (int i = 1; i < drawable; i++) {
            Sample previous = samples.get(i - 1), next = samples.get(i);
            float age = previous.tick();
            // The fade runs from 1 down to 0 as the segment's start sample ages: a sample 9 ticks
            // old gives 1 - 9/18 = 0.5.
            float life = Math.max(0F, 1F - (current - age) / LIFETIME);
            // The phase comes from the sample's tick, not the current time, so a segment keeps its
            // shape while it lives; strands are offset by 2.1 radians.
            double bolt = age * .43D + strand * 2.1D;
            Vec3 start = previous.at().m_82520_(Math.cos(bolt) * .28D, .32D + strand * .45D + Math.sin(bolt * 1.7D) * .13D, Math.sin(bolt) * .28D);
            // The phase is advanced by .43, one tick's step, so this end meets the next segment's
            // start when samples are one tick apart.
            Vec3 end = next.at().m_82520_(Math.cos(bolt + .43D) * .28D, .32D + strand * .45D + Math.sin((bolt + .43D) * 1.7D) * .13D, Math.sin(bolt + .43D) * .28D);
            // The midpoint is jittered per tick and strand to give the bolt a kink.
            Vec3 fork = start.m_165921_(end, .5D).m_82520_(Math.sin(age * 1.9D + strand) * .16D, .14D * Math.cos(age + strand), Math.cos(age * 1.3D) * .16D);
            bolt(consumer, pose, start, fork, camera, life * .80F);
            bolt(consumer, pose, fork, end, camera, life * .80F);
            // A shorter, dimmer branch hangs from the fork on every fourth segment, at a different
            // index for each strand.
            if (i % 4 == strand) bolt(consumer, pose, fork, fork.m_82520_(Math.sin(bolt) * .27D, -.23D, Math.cos(bolt) * .27D), camera, life * .42F);
        }
    }

    /** A camera-facing strip between two points, drawn in three layers of
     * decreasing width and increasing opacity. */
    static void bolt(VertexConsumer consumer, PoseStack pose, Vec3 start, Vec3 end, Vec3 camera, float life) {
        // The cross product of the segment direction and the start-to-camera vector is
        // perpendicular to both, so the strip's width faces the viewer.
        Vec3 side = end.m_82546_(start).m_82537_(camera.m_82546_(start));
        // Falls back to the x axis when the cross product degenerates, such as for a segment
        // pointing at the camera.
        side = side.m_82556_() < 1.0E-8D ? new Vec3(1D, 0D, 0D) : side.m_82541_();
        for (int layer = 0; layer < 3; layer++) {
            Vec3 offset = side.m_82490_(layer == 0 ? .058D : layer == 1 ? .024D : .008D);
            float alpha = life * (layer == 0 ? .14F : layer == 1 ? .70F : 1F);
            for (Vec3 relative : List.of(start.m_82549_(offset), start.m_82546_(offset), end.m_82546_(offset), end.m_82549_(offset))) {
                // Vertices are emitted relative to the camera, matching the level render's
                // camera-relative pose.
                Vec3 local = relative.m_82546_(camera);
                consumer.m_252986_(pose.m_85850_().m_252922_(), (float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_)
                        .m_85950_(1F, layer == 2 ? .96F : .67F, layer == 2 ? .66F : .08F, alpha).m_5752_();
            }
        }
    }

    /**
     * Checks the inclusive sphere boundary, that 300 one-tick samples cap at LIFETIME, and that a
     * jump of about 70 blocks leaves only the new sample.
     */
    static void selfTest() {
        if (!contains(new Vec3(10D, 0D, 0D), Vec3.f_82478_, 10D) || contains(new Vec3(8D, 8D, 0D), Vec3.f_82478_, 10D))
            throw new IllegalStateException("Tint sphere boundary");
        Trail trail = new Trail();
        for (int i = 0; i < 300; i++) sample(trail, new Vec3(i * .1D, 0D, 0D), i);
        if (trail.samples.size() != LIFETIME) throw new IllegalStateException("Unbounded trail");
        sample(trail, new Vec3(100D, 0D, 0D), 300);
        if (trail.samples.size() != 1) throw new IllegalStateException("Teleport trail");
        System.out.println("SKIPZ_FLASHTIME_VISUALS_PASS: spherical tint boundary, bounded "
                + LIFETIME + "-tick trails and teleport reset");
    }
}
