/*
 * Keeps per-player Scarlet state and short-lived effect frames that arrive from the network, and
 * each frame draws them as camera-facing line quads built from a few shared shapes. state and
 * effect store incoming data in the states map and the effects queue, stamping each entry with the
 * local tick clock. tick advances that clock, expires old entries and eases a per-player blend
 * toward a target picked from the state flags. pose, the Hands layer and arm read the same state
 * to bend and decorate arms, while world walks the queue and the loaded players to draw shields,
 * grips, hexes, charges and the nightmare orbit, and overlay tints the screen edges. All shared
 * state is static and is wiped by prepare whenever the client level object changes, which state,
 * effect, tick and world call before they touch it.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.Dampening;
import net.milator.ScarletNetwork;
import net.milator.ScarletRuneEntity;
import net.milator.ScarletService;
import net.threetag.palladium.power.SuperpowerUtil;

/** Client state, procedural rendering, and body animation for Scarlet. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class ScarletClient {
    /**
     * Packed 0xRRGGBB colours; line splits them into channels by shifting, and alpha is always
     * passed separately.
     */
    static final int RED = 0xEB244B, CORE = 0xFFB0B1, DARK = 0x8D1234;

    /**
     * A state tag paired with the clock value when it arrived; tick drops it once it is more than
     * 40 ticks old, so a player whose updates stop loses their visuals.
     */
    record Seen(CompoundTag data, int born) { }

    /**
     * An effect frame paired with its arrival clock; its age is clock minus born, and it is
     * dropped once that age reaches frame.ticks().
     */
    record Visual(ScarletNetwork.Fx frame, int born) { }

    /**
     * Latest state per owner UUID; a newer state for the same owner replaces the older one.
     */
    static final Map<UUID, Seen> states = new HashMap<>();
    /**
     * Oldest frames sit at the head, so trimming in effect removes from the front.
     */
    static final ArrayDeque<Visual> effects = new ArrayDeque<>();
    /**
     * Per-player pair of [previous tick, current tick] blend amounts, so pose can interpolate
     * between ticks instead of jumping.
     */
    static final Map<UUID, float[]> blends = new HashMap<>();
    /**
     * Held as Object and compared only by reference, to detect that the client moved to another
     * level.
     */
    static Object level;
    /**
     * clock counts client ticks since the last reset; the nightmare visuals run while clock is
     * below nightmareUntil.
     */
    static int clock, nightmareUntil;
    static UUID nightmareOwner;

    /**
     * On a level change, including to or from null, clears every store and restarts the clock at
     * 0, so born stamps from the old level never meet the new clock.
     */
    static void prepare() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (level != current) {
            level = current;
            clock = 0;
            states.clear();
            effects.clear();
            blends.clear();
            nightmareUntil = 0;
        }
    }

    /**
     * A null tag is ignored, leaving any earlier entry to expire on its own; a non-null tag
     * restarts that owner's 40-tick lifetime.
     */
    public static void state(ScarletNetwork.State state) {
        prepare();
        if (state.data() != null) states.put(state.owner(), new Seen(state.data(), clock));
    }

    /**
     * Kind 9 frames are not queued; they open a nightmare window of frame.ticks() from now,
     * overwriting any earlier window and its owner.
     */
    public static void effect(ScarletNetwork.Fx frame) {
        prepare();
        while (effects.size() >= 160) effects.removeFirst();
        if (frame.kind() == 9) {
            nightmareUntil = clock + frame.ticks();
            nightmareOwner = frame.owner();
        } else effects.addLast(new Visual(frame, clock));
    }

    /**
     * Runs the per-tick bookkeeping: clock, expiry and pose blending.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The tick event fires in more than one phase per tick, so only END advances state, once
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        prepare();
        // While m_91104_ returns true the clock stands still, which freezes every effect and state
        // age with it.
        if (!Minecraft.m_91087_().m_91104_()) clock++;
        // Example: a frame with ticks 20 born at clock 100 is removed when clock reaches 120.
        effects.removeIf(visual -> clock - visual.born >= visual.frame.ticks());
        // Strictly greater than 40: a state born at 100 survives through clock 140 and is removed
        // at 141.
        states.values().removeIf(seen -> clock - seen.born > 40);
        // Blends of expired players are dropped, so a player who returns starts again from 0.
        blends.keySet().retainAll(states.keySet());
        for (Map.Entry<UUID, Seen> entry : states.entrySet()) {
            CompoundTag data = entry.getValue().data;
            // Priority ladder, highest first: charge above 0 gives 1, a grip of 0 or more or
            // barrier gives .8, casting .55, ground .3, else 0; pose uses the same ladder as its
            // fallback.
            float target = data.m_128451_("charge") > 0 ? 1f
                    : data.m_128451_("grip") >= 0 || data.m_128471_("barrier") ? .8f
                    : data.m_128471_("casting") ? .55f
                    : data.m_128471_("ground") ? .3f : 0;
            // pair[0] becomes last tick's value and pair[1] moves toward target, which gives pose
            // its two endpoints.
            float[] pair = blends.computeIfAbsent(entry.getKey(), ignored -> new float[2]);
            pair[0] = pair[1];
            // Moves at most .12 per tick: from 0 toward .8 it reads .12, .24 … .72 after six ticks
            // and reaches .8 on the seventh.
            pair[1] += Mth.m_14036_(target - pair[1], -.12f, .12f);
        }
        // When the local player meets m_6144_ or has f_20916_ above 0, the nightmare is cut to at
        // most 12 more ticks; min means this never lengthens it.
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local != null && (local.m_6144_() || local.f_20916_ > 0))
            nightmareUntil = Math.min(nightmareUntil, clock + 12);
    }

    /**
     * With no stored state, returns a fresh tag with grip set to -1, so callers read "nothing
     * gripped" rather than index 0; writes to that tag are not kept.
     */
    static CompoundTag state(LivingEntity entity) {
        Seen seen = states.get(entity.m_20148_());
        if (seen != null) return seen.data;
        CompoundTag empty = new CompoundTag();
        empty.m_128405_("grip", -1);
        return empty;
    }

    /**
     * All five checks must pass: neither entity test, no ghost rendering, the power present and
     * not blocked by Dampening.
     */
    static boolean active(LivingEntity entity) {
        return !entity.m_20145_() && !entity.m_5833_() && !DeadmanClient.ghostRendering
                && SuperpowerUtil.hasSuperpower(entity, ScarletService.POWER)
                && !Dampening.blocked(entity, ScarletService.POWER);
    }

    /**
     * Pulls both arms toward a raised pose, weighted by an amount from 0 to 1; at 0 the model is
     * left as it was.
     */
    public static void pose(HumanoidModel<?> model, LivingEntity entity) {
        if (!active(entity)) return;
        CompoundTag data = state(entity);
        float age = entity.f_19797_;
        // Fallback for entities with no blends entry yet, such as before the first tick after
        // their state arrives.
        float amount = data.m_128451_("charge") > 0 ? 1f
                : data.m_128451_("grip") >= 0 || data.m_128471_("barrier") ? .8f
                : data.m_128471_("casting") ? .55f
                : data.m_128471_("ground") ? .3f : 0;
        float[] blend = blends.get(entity.m_20148_());
        // Blends the previous and current tick values using m_91296_, which keeps the pose change
        // smooth between ticks.
        if (blend != null)
            amount = Mth.m_14179_(Minecraft.m_91087_().m_91296_(), blend[0], blend[1]);
        if (amount <= 0) return;
        // A small ±.035 sway driven by entity age, added to one arm and subtracted from the other
        // so they move in opposite directions.
        float flesh = (float) Math.sin(age * .12) * .035f;
        // Interpolates from the model's own angle toward the target: with amount .55 and an
        // existing 0, the left arm ends at -.649.
        model.f_102812_.f_104203_ = Mth.m_14179_(amount, model.f_102812_.f_104203_, -1.18f + flesh);
        model.f_102811_.f_104203_ = Mth.m_14179_(amount, model.f_102811_.f_104203_, -1.3f - flesh);
        // These two axes are set outright rather than blended, so any angle the model had there is
        // replaced; left and right mirror in sign.
        model.f_102812_.f_104204_ = .22f * amount;
        model.f_102811_.f_104204_ = -.22f * amount;
        model.f_102812_.f_104205_ = .18f * amount;
        model.f_102811_.f_104205_ = -.18f * amount;
    }

    /**
     * Attaches one Hands layer to the renderer for each skin name, skipping names that return no
     * renderer.
     */
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (String kind : event.getSkins()) {
            PlayerRenderer renderer = (PlayerRenderer) event.getSkin(kind);
            if (renderer != null) renderer.m_115326_(new Hands(renderer));
        }
    }

    /** Draws the hand geometry around each arm while the power is in use. */
    static final class Hands extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        /**
         * Ties the layer to its player renderer, whose model arms it follows.
         */
        Hands(PlayerRenderer parent) {
            super(parent);
        }

        /**
         * Draws only while casting, barrier, a grip of 0 or more, or a charge above 0 is present,
         * which is the same gate as arm.
         */
        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                           AbstractClientPlayer entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float age, float yaw, float pitch) {
            if (!active(entity)) return;
            CompoundTag data = state(entity);
            if (!data.m_128471_("casting") && !data.m_128471_("barrier")
                    && data.m_128451_("grip") < 0 && data.m_128451_("charge") <= 0) return;
            // -1 selects one arm part and 1 the other; the hand phase is shifted by arm * 3 so the
            // two hands are out of step.
            for (int arm : new int[]{-1, 1}) {
                pose.m_85836_();
                (arm < 0 ? m_117386_().f_102812_ : m_117386_().f_102811_).m_104299_(pose);
                // The shift comes before the scale, so .6 is in the arm's own units; the .36 scale
                // then shrinks the hand about that point.
                pose.m_85837_(0, .6, 0);
                pose.m_85841_(.36f, .36f, .36f);
                // The pose already places the hand, so the camera vector is passed as
                // Vec3.f_82478_ and line subtracts it from each point.
                hand(pose, buffers.m_6299_(YakaTrailRenderType.LINE), Vec3.f_82478_, age + arm * 3, .9f);
                pose.m_85849_();
            }
        }
    }

    /**
     * Draws the hand in the arm event using the same state gate as the Hands layer, but at a
     * smaller .2 scale, with a sideways offset of ±.02 by arm side and alpha .75.
     */
    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        if (!active(event.getPlayer())) return;
        CompoundTag data = state(event.getPlayer());
        if (!data.m_128471_("casting") && !data.m_128471_("barrier")
                && data.m_128451_("grip") < 0 && data.m_128451_("charge") <= 0) return;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(event.getArm() == HumanoidArm.LEFT ? -.02 : .02, .56, -.05);
        pose.m_85841_(.2f, .2f, .2f);
        hand(pose, event.getMultiBufferSource().m_6299_(YakaTrailRenderType.LINE),
                Vec3.f_82478_, clock + Minecraft.m_91087_().m_91296_(), .75f);
        pose.m_85849_();
    }

    /**
     * Emits one four-vertex quad per segment, widened by ±view (2 × radius across) at both ends;
     * view comes from the segment and the vector to the camera, which keeps the strip turned
     * toward the viewer.
     */
    static void line(PoseStack pose, VertexConsumer buffer, Vec3 a, Vec3 b, Vec3 camera,
                             double radius, float alpha, int color) {
        // Skips near-zero segments by their m_82557_ measure, and skips invisible draws; alpha
        // above 1 is clamped further down.
        if (a.m_82557_(b) < 1.0E-10 || alpha <= 0) return;
        Vec3 view = b.m_82546_(a).m_82537_(camera.m_82546_(a));
        // Falls back to a fixed x axis when the combined vector is too small to normalise.
        if (view.m_82556_() < 1.0E-9) view = new Vec3(1, 0, 0); else view = view.m_82541_();
        view = view.m_82490_(radius);
        for (Vec3 point : List.of(a.m_82549_(view), a.m_82546_(view), b.m_82546_(view), b.m_82549_(view))) {
            // Vertices are written relative to camera, so callers pass world positions plus the
            // camera, or a pose that already holds the offset with a zero camera.
            Vec3 local = point.m_82546_(camera);
            buffer.m_252986_(pose.m_85850_().m_252922_(), (float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_)
                    .m_85950_((color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f,
                            (color & 255) / 255f, Math.min(1f, alpha)).m_5752_();
        }
    }

    /**
     * Splits from→to into 18 segments and offsets each joint sideways and vertically by sine
     * waves; the envelope sin(fraction·π) is 0 at both ends, so the ribbon stays pinned to from
     * and to.
     */
    static void ribbon(PoseStack pose, VertexConsumer buffer, Vec3 from, Vec3 to, Vec3 camera,
                               double radius, float alpha, float age, int seed) {
        Vec3 longitudinal = to.m_82546_(from);
        Vec3 side = longitudinal.m_82537_(new Vec3(0, 1, 0));
        // When the segment runs parallel to the y vector used here, the side vector falls back to
        // x.
        if (side.m_82556_() < 1.0E-6) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        Vec3 vertical = longitudinal.m_82541_().m_82537_(side);
        Vec3 previous = from;
        int steps = 18;
        for (int s = 1; s <= steps; s++) {
            double fraction = s / (double) steps;
            // Phase moves by -.3 per age unit so the wave travels, and each seed step shifts it by
            // 1.7 so parallel ribbons don't overlap; at fraction .5 the side offset reaches up to
            // .13 and the vertical up to .1.
            double phase = fraction * 10 - age * .3 + seed * 1.7;
            double envelope = Math.sin(fraction * Math.PI);
            Vec3 point = from.m_165921_(to, fraction)
                    .m_82549_(side.m_82490_(Math.sin(phase) * .13 * envelope))
                    .m_82549_(vertical.m_82490_(Math.cos(phase * .7) * .1 * envelope));
            // Each segment is drawn three times: a wide faint DARK glow (2.5× radius, 16% alpha),
            // the RED body, and a thin bright CORE (.22× radius).
            line(pose, buffer, previous, point, camera, radius * 2.5, alpha * .16f, DARK);
            line(pose, buffer, previous, point, camera, radius, alpha, RED);
            line(pose, buffer, previous, point, camera, radius * .22, alpha * .9f, CORE);
            previous = point;
        }
    }

    /**
     * A flat ring of 48 segments (49 points, angle step 2π/48, so the last point meets the first)
     * at the given height, wobbling ±.025 three times around and drifting with age.
     */
    static void loop(PoseStack pose, VertexConsumer buffer, Vec3 center, Vec3 camera,
                             double radius, double height, float age, float alpha, int color) {
        Vec3 previous = null;
        int sides = 48;
        for (int s = 0; s <= sides; s++) {
            double angle = s * Math.PI / (sides / 2.0);
            Vec3 point = center.m_82520_(Math.cos(angle) * radius,
                    height + Math.sin(angle * 3 + age * .09) * .025,
                    Math.sin(angle) * radius);
            if (previous != null) line(pose, buffer, previous, point, camera, .019, alpha, color);
            previous = point;
        }
    }

    /**
     * Four edges, 2 × size tall and size wide, in the x–y directions around center, with a fixed
     * .018 width.
     */
    static void diamond(PoseStack pose, VertexConsumer buffer, Vec3 center, Vec3 camera,
                                double size, float alpha, int color) {
        Vec3 top = center.m_82520_(0, size, 0), bottom = center.m_82520_(0, -size, 0);
        Vec3 east = center.m_82520_(size * .5, 0, 0), west = center.m_82520_(-size * .5, 0, 0);
        line(pose, buffer, top, east, camera, .018, alpha, color);
        line(pose, buffer, east, bottom, camera, .018, alpha, color);
        line(pose, buffer, bottom, west, camera, .018, alpha, color);
        line(pose, buffer, west, top, camera, .018, alpha, color);
    }

    /**
     * Five looping strands of 24 segments, each one full turn around the origin with its radius
     * varying between .14 and .38 and its height waving by ±.18; each strand is offset by 1.25
     * rad, and a CORE diamond sits at the centre.
     */
    static void hand(PoseStack pose, VertexConsumer buffer, Vec3 camera, float age, float alpha) {
        for (int digit = 0; digit < 5; digit++) {
            Vec3 previous = null;
            int segments = 24;
            for (int s = 0; s <= segments; s++) {
                double param = s * Math.PI / (segments / 2.0) + age * .07 + digit * 1.25;
                double span = .26 + .12 * Math.sin(s * .3 + digit);
                Vec3 point = new Vec3(Math.cos(param) * span, Math.sin(param * 1.5 + age * .1) * .18,
                        Math.sin(param) * span);
                if (previous != null) line(pose, buffer, previous, point, camera, .014, alpha * .65f, RED);
                previous = point;
            }
        }
        diamond(pose, buffer, Vec3.f_82478_, camera, .11, alpha * .8f, CORE);
    }

    /**
     * A closed hexagon (first and last points are equal, giving six edges) in the x–y plane at the
     * centre, a vertical CORE bar from -.9 to .9, and three slanted crossbars inside a large faint
     * diamond.
     */
    public static void rune(PoseStack pose, VertexConsumer buffer, Vec3 center, Vec3 camera,
                            float age, float alpha, int seed) {
        double[][] graph = {{0, -.7}, {-.48, -.35}, {-.48, .35}, {0, .7}, {.48, .35}, {.48, -.35}, {0, -.7}};
        for (int i = 1; i < graph.length; i++)
            line(pose, buffer, center.m_82520_(graph[i - 1][0], graph[i - 1][1], 0),
                    center.m_82520_(graph[i][0], graph[i][1], 0), camera, .024, alpha, RED);
        line(pose, buffer, center.m_82520_(0, -.9, 0), center.m_82520_(0, .9, 0), camera, .023, alpha, CORE);
        for (int cross = 0; cross < 3; cross++) {
            double offset = (cross - 1) * .28;
            // The slant direction alternates with cross + seed parity: with seed 0 the three bars
            // get signs -1, 1, -1, and an odd seed flips them.
            int sign = (cross + seed) % 2 * 2 - 1;
            line(pose, buffer, center.m_82520_(-.32, offset + .2 * sign, 0),
                    center.m_82520_(.32, offset - .2 * sign, 0), camera, .022, alpha, RED);
        }
        diamond(pose, buffer, center, camera, 1.12, alpha * .25f, DARK);
    }

    /**
     * Builds a frame from direction (normal, side, up) and draws three concentric rings .95 along
     * normal, at sizes .85, 1.12 and 1.39, plus nine slowly turning ribbons.
     */
    static void shield(PoseStack pose, VertexConsumer buffer, Vec3 center, Vec3 direction,
                               Vec3 camera, float age, float alpha) {
        Vec3 normal = direction.m_82541_();
        Vec3 side = normal.m_82537_(new Vec3(0, 1, 0));
        // When direction is nearly parallel to the y vector, the side vector falls back to x.
        if (side.m_82556_() < 1.0E-5) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        Vec3 up = side.m_82537_(normal).m_82541_();
        for (int ring = 0; ring < 3; ring++) {
            Vec3 previous = null;
            double size = .85 + ring * .27;
            int steps = 48;
            for (int s = 0; s <= steps; s++) {
                double angle = s * Math.PI / (steps / 2.0);
                Vec3 point = center.m_82549_(normal.m_82490_(.95 + Math.cos(angle * 3 + age * .1) * .04))
                        .m_82549_(side.m_82490_(Math.cos(angle) * size))
                        .m_82549_(up.m_82490_(Math.sin(angle) * size));
                // The middle ring is thick RED at 65% alpha; the inner and outer rings are thin
                // CORE at 30%.
                if (previous != null) line(pose, buffer, previous, point, camera,
                        ring == 1 ? .035 : .013, alpha * (ring == 1 ? .65f : .3f),
                        ring == 1 ? RED : CORE);
                previous = point;
            }
        }
        for (int spoke = 0; spoke < 9; spoke++) {
            double theta = spoke * Math.PI * 2 / 9 + age * .025;
            // Each spoke runs from radius 1.2 at depth .95 to radius .5 at depth 1.1, turned .35
            // rad further, so the spokes swirl inward.
            ribbon(pose, buffer, center.m_82549_(normal.m_82490_(.95)).m_82549_(side.m_82490_(Math.cos(theta) * 1.2))
                            .m_82549_(up.m_82490_(Math.sin(theta) * 1.2)),
                    center.m_82549_(normal.m_82490_(1.1)).m_82549_(side.m_82490_(Math.cos(theta + .35) * .5))
                            .m_82549_(up.m_82490_(Math.sin(theta + .35) * .5)),
                    camera, .014, alpha * .4f, age, spoke);
        }
    }

    /**
     * A dome of the given radius: two base rings (the second slightly smaller and animated with
     * -age so it counter-drifts), 12 meridian arcs every 30°, and a faint shell; radii under .01
     * draw nothing.
     */
    public static void hex(PoseStack pose, VertexConsumer buffer, Vec3 center, Vec3 camera,
                           double radius, float age, float alpha) {
        if (radius < .01) return;
        loop(pose, buffer, center, camera, radius, .04, age, alpha * .6f, RED);
        loop(pose, buffer, center, camera, radius * .97, .08, -age, alpha * .3f, CORE);
        for (int spoke = 0; spoke < 12; spoke++) {
            double theta = spoke * Math.PI / 6 + Math.sin(age * .01) * .025;
            Vec3 previous = null;
            int segments = 18;
            for (int s = 0; s <= segments; s++) {
                // phi runs from 0 to π/2 in 18 steps, so each arc climbs from the rim to the top.
                double phi = s * Math.PI / (segments * 2.0);
                Vec3 point = center.m_82520_(Math.cos(theta) * Math.cos(phi) * radius,
                        Math.sin(phi) * radius, Math.sin(theta) * Math.cos(phi) * radius);
                if (previous != null) line(pose, buffer, previous, point, camera, .012, alpha * .34f, RED);
                previous = point;
            }
        }
        // Faint translucent dome shell.
        for (int band = 0; band < 5; band++)
            for (int stripe = 0; stripe < 36; stripe++) {
                // 36 stripes of 10° cover the full circle, and 5 bands of 18° cover from the
                // ground up to the top, giving 180 quads.
                double longitudeA = stripe * Math.PI / 18, longitudeB = (stripe + 1) * Math.PI / 18;
                double latitudeA = band * Math.PI / 10, latitudeB = (band + 1) * Math.PI / 10;
                for (Vec3 unit : List.of(
                        new Vec3(Math.cos(longitudeA) * Math.cos(latitudeA), Math.sin(latitudeA), Math.sin(longitudeA) * Math.cos(latitudeA)),
                        new Vec3(Math.cos(longitudeB) * Math.cos(latitudeA), Math.sin(latitudeA), Math.sin(longitudeB) * Math.cos(latitudeA)),
                        new Vec3(Math.cos(longitudeB) * Math.cos(latitudeB), Math.sin(latitudeB), Math.sin(longitudeB) * Math.cos(latitudeB)),
                        new Vec3(Math.cos(longitudeA) * Math.cos(latitudeB), Math.sin(latitudeB), Math.sin(longitudeA) * Math.cos(latitudeB))
                )) {
                    // Written straight to the buffer, relative to camera, with a fixed colour and
                    // alpha × .04, instead of going through line.
                    Vec3 point = center.m_82549_(unit.m_82490_(radius)).m_82546_(camera);
                    buffer.m_252986_(pose.m_85850_().m_252922_(), (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                            .m_85950_(.7f, .025f, .12f, alpha * .04f).m_5752_();
                }
            }
    }

    /**
     * Draws one effect frame by kind at a given age; progress = age / ticks, capped at 1, and fade
     * = (1 - progress)^1.3, so halfway through fade is about .41 and at the end it is 0.
     */
    public static void geometry(PoseStack pose, VertexConsumer buffer, ScarletNetwork.Fx frame,
                                Vec3 camera, float age) {
        float progress = Math.min(1, age / frame.ticks());
        float fade = (float) Math.pow(1 - progress, 1.3);
        Vec3 from = frame.from(), to = frame.to();
        switch (frame.kind()) {
            // The hand is placed by shifting the pose to from - camera, so the hand itself is
            // drawn around the origin with a zero camera.
            case 0 -> {
                pose.m_85836_();
                Vec3 offset = from.m_82546_(camera);
                pose.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
                hand(pose, buffer, Vec3.f_82478_, age, fade);
                pose.m_85849_();
            }
            case 1 -> {
                // Three ribbons along from→to; the first one, with seed 0, is thicker at .07.
                for (int j = 0; j < 3; j++)
                    ribbon(pose, buffer, from, to, camera, j == 0 ? .07 : .018, fade, age, j);
                diamond(pose, buffer, to, camera, .12, fade, CORE);
            }
            case 2 -> {
                // Twelve ribbons burst outward as progress grows, to 1.2 horizontally, around a
                // ring of radius .15 + progress.
                for (int j = 0; j < 12; j++) {
                    double theta = j * Math.PI / 6;
                    ribbon(pose, buffer, from, from.m_82520_(Math.cos(theta) * progress * 1.2,
                            Math.sin(theta * 2) * progress * .8, Math.sin(theta) * progress * 1.2), camera, .018, fade, age, j);
                }
                loop(pose, buffer, from, camera, .15 + progress, .02, age, fade * .5f, RED);
            }
            case 3 -> {
                // Three expanding rings at progress × 11 minus .65 per ring, clamped at 0: at
                // progress .5 their radii are 5.5, 4.85 and 4.2.
                for (int ring = 0; ring < 3; ring++)
                    loop(pose, buffer, from, camera, Math.max(0, progress * 11 - ring * .65),
                            ring * .16, age, fade, ring == 1 ? CORE : RED);
                for (int j = 0; j < 24; j++) {
                    double theta = j * Math.PI / 12;
                    ribbon(pose, buffer, from, from.m_82520_(Math.cos(theta) * progress * 10,
                            Math.sin(j * 2.1) * progress * 1.8, Math.sin(theta) * progress * 10), camera, .022, fade * .7f, age, j);
                }
            }
            case 4 -> {
                // Four ribbons start at heights .1 apart above from and meet at to.
                for (int j = 0; j < 4; j++)
                    ribbon(pose, buffer, from.m_82520_(0, j * .1, 0), to, camera, .025, fade, age, j);
            }
            case 5 -> {
                for (int j = 0; j < 9; j++) {
                    double theta = j * .7 + age * .07;
                    // Nine points circle outward while their centre moves 60% of the way from from
                    // to to; each point draws a small V in RED and CORE.
                    Vec3 point = from.m_165921_(to, progress * .6)
                            .m_82520_(Math.cos(theta) * (.2 + progress), Math.sin(theta * 1.4) * .35 + progress * .7,
                                    Math.sin(theta) * (.2 + progress));
                    double micro = .1 + .08 * Math.sin(age * .8 + j);
                    line(pose, buffer, point, point.m_82520_(micro, .12, micro * .3), camera, .028, fade, RED);
                    line(pose, buffer, point, point.m_82520_(-micro, .12, -micro * .3), camera, .028, fade, CORE);
                }
            }
            case 6 -> {
                // The ring grows to radius 12, and four runes stand at radius 10, 3 above, one per
                // quarter turn, seeded 0 to 3.
                loop(pose, buffer, from, camera, 12f * progress, .06, age, fade * .7f, RED);
                for (int j = 0; j < 4; j++) {
                    double theta = j * Math.PI / 2;
                    rune(pose, buffer, from.m_82520_(Math.cos(theta) * 10, 3, Math.sin(theta) * 10), camera, age, fade, j);
                }
            }
            case 7 -> {
                // The ring shrinks from 8.4 to 1.4 as progress goes from 0 to 1, and the alpha
                // values here are fixed rather than faded; this kind reads only from.
                double size = 1.4 + (1 - progress) * 7;
                loop(pose, buffer, from.m_82520_(0, -.7, 0), camera, size, 0, age, .4f, RED);
                for (int j = 0; j < 16; j++) {
                    double theta = j * Math.PI / 8 + age * .035;
                    ribbon(pose, buffer, from.m_82520_(Math.cos(theta) * size, Math.sin(theta * 2) * .6, Math.sin(theta) * size),
                            from, camera, .02, .65f, age, j);
                }
                diamond(pose, buffer, from, camera, .25 + progress * .6, .65f, CORE);
            }
            // Six diamonds orbit at radius .45 about .7 above from.
            case 8, 9 -> {
                for (int j = 0; j < 6; j++) {
                    double theta = age * .05 + j * Math.PI / 3;
                    diamond(pose, buffer, from.m_82520_(Math.cos(theta) * .45, .7 + Math.sin(theta * 2) * .15, Math.sin(theta) * .45),
                            camera, .11, fade, RED);
                }
            }
            default -> { }
        }
    }

    /**
     * Draws everything in the AFTER_PARTICLES stage into one line buffer, which is flushed at the
     * end.
     */
    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        prepare();
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(YakaTrailRenderType.LINE);
        PoseStack pose = event.getPoseStack();
        float partial = event.getPartialTick();
        // Frames whose m_82557_ value from the camera reaches 9216 are skipped; age adds the
        // partial tick for smooth motion.
        for (Visual visual : effects)
            if (visual.frame.from().m_82557_(camera) < 9216)
                geometry(pose, lines, visual.frame, camera, clock - visual.born + partial);

        for (AbstractClientPlayer entity : client.f_91073_.m_6907_()) {
            Seen seen = states.get(entity.m_20148_());
            // Players with no stored state or failing active are not drawn.
            if (seen == null || !active(entity)) continue;
            CompoundTag data = seen.data;
            float age = entity.f_19797_ + partial;
            // The anchor point is 1.9 × .5 = .95 above the interpolated position.
            Vec3 chest = entity.m_20318_(partial).m_82520_(0, 1.9 * .5, 0);
            if (data.m_128471_("barrier"))
                shield(pose, lines, chest, entity.m_20252_(partial), camera, age, 1);
            int grip = data.m_128451_("grip");
            // grip is looked up as an entity id in the level, and drawn only when it resolves to a
            // LivingEntity.
            if (grip >= 0 && client.f_91073_.m_6815_(grip) instanceof LivingEntity held) {
                Vec3 target = held.m_20318_(partial).m_82520_(0, held.m_20206_() * .5, 0);
                for (int j = 0; j < 3; j++)
                    ribbon(pose, lines, chest.m_82520_(j % 2 == 0 ? .35 : -.35, .25, 0), target, camera, .018, .55f, age, j);
                loop(pose, lines, target, camera, held.m_20205_() * .65 + .18, 0, age, .7f, RED);
                for (int j = 0; j < 5; j++) {
                    double theta = age * .06 + j * Math.PI * 2 / 5;
                    diamond(pose, lines, target.m_82520_(Math.cos(theta) * .5, Math.sin(theta * 2) * .5, Math.sin(theta) * .5),
                            camera, .06, .55f, CORE);
                }
            }
            // The hex appears only when the tag has a radius; its alpha ramps with hex_left, so 10
            // ticks left gives .5 and 20 or more gives 1.
            if (data.m_128441_("radius"))
                hex(pose, lines, new Vec3(data.m_128459_("hx"), data.m_128459_("hy"), data.m_128459_("hz")),
                        camera, data.m_128457_("radius"), age, Math.min(1, data.m_128451_("hex_left") / 20f));
            // A charge is drawn as a 40-tick kind-7 frame: with charge 30 and a state received 5
            // ticks ago, the age is 40 - 30 + 5 = 15, so progress is .375.
            if (data.m_128451_("charge") > 0)
                geometry(pose, lines, new ScarletNetwork.Fx(entity.m_20148_(), 7,
                        new Vec3(data.m_128459_("cx"), data.m_128459_("cy"), data.m_128459_("cz")), Vec3.f_82478_, 40),
                        camera, 40 - data.m_128451_("charge") + clock - seen.born + partial);
        }

        if (clock < nightmareUntil && client.f_91074_ != null) {
            // Intensity fades over the final 12 ticks, and the three diamond-and-ribbon pillars
            // orbit the local player at radius 4.
            float intensity = Math.min(1, (nightmareUntil - clock) / 12f);
            for (int j = 0; j < 3; j++) {
                double theta = clock * .006 + j * Math.PI * 2 / 3;
                Vec3 origin = client.f_91074_.m_20318_(partial).m_82520_(Math.cos(theta) * 4, .7, Math.sin(theta) * 4);
                diamond(pose, lines, origin, camera, .5, intensity * .28f, DARK);
                ribbon(pose, lines, origin.m_82520_(0, -.9, 0), origin.m_82520_(0, 1.3, 0), camera, .1, intensity * .2f, clock, j);
            }
        }
        // Ends the batch for this render type so the queued quads are drawn at this stage.
        buffers.m_109912_(YakaTrailRenderType.LINE);
    }

    /**
     * Paints 24-pixel gradient bands at the top and bottom of the screen while the nightmare
     * lasts; it is skipped when f_92062_ is set.
     */
    @SubscribeEvent
    public static void overlay(RenderGuiEvent.Post event) {
        if (clock >= nightmareUntil) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91066_.f_92062_) return;
        GuiGraphics gui = event.getGuiGraphics();
        int width = client.m_91268_().m_85445_(), height = client.m_91268_().m_85446_();
        // Alpha is 18 scaled by how much of the final 15 ticks remains and pulsed by ±30%, so at
        // most about 23 out of 255.
        int alpha = (int) (18 * Math.min(1, (nightmareUntil - clock) / 15f) * (1 + Math.sin(clock * .09) * .3));
        // The top band passes the tint first and 0 second, and the bottom band the reverse, so the
        // two gradients mirror each other.
        gui.m_280024_(0, 0, width, 24, alpha << 24 | 0x6D0630, 0);
        gui.m_280024_(0, height - 24, width, height, 0, alpha << 24 | 0x6D0630);
    }

    /**
     * Draws a rune entity as a floating line rune whose brightness follows integrity and whose
     * slant pattern follows index.
     */
    public static final class RuneRenderer extends EntityRenderer<ScarletRuneEntity> {
        public RuneRenderer(EntityRendererProvider.Context context) { super(context); }

        @Override
        public ResourceLocation m_5478_(ScarletRuneEntity entity) {
            return new ResourceLocation("minecraft", "textures/block/red_concrete.png");
        }

        @Override
        public void m_7392_(ScarletRuneEntity entity, float yaw, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light) {
            pose.m_85836_();
            // Bobs ±.06 around one unit up, then applies the rotation from f_114476_.
            pose.m_85837_(0, 1 + .06 * Math.sin((entity.f_19797_ + partial) * .1), 0);
            pose.m_252781_(f_114476_.m_253208_());
            // Shifting the pose +5 on z and passing a camera of (0, 0, 5) cancels out in line, so
            // the rune stays at the pivot while its quads are turned toward that point.
            pose.m_252880_(0f, 0f, 5f);
            rune(pose, buffers.m_6299_(YakaTrailRenderType.LINE), Vec3.f_82478_, new Vec3(0, 0, 5),
                    entity.f_19797_ + partial, .45f + entity.integrity() * .5f, entity.index());
            pose.m_85849_();
            super.m_7392_(entity, yaw, partial, pose, buffers, light);
        }
    }
}
