/*
 * Caches, per owner UUID, the latest beam frame and sight state from OmegaNetwork and draws them
 * each frame as glowing camera-facing quads. A tick counter, clock, stamps each entry on arrival
 * and drives expiry and animation, and prepare clears the clock and both maps whenever the
 * client's level object changes, so each entry point calls it first. Beam paths are revealed by
 * length through prefix and drawn as twin mirrored strands by pair, built from line and cube; the
 * local player's sight target gets a cube, and a "JUDGMENT" label shows on the HUD while charging.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.OmegaNetwork;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class OmegaClient {
    /**
     * received is the clock at arrival; before is the full length of the previous live path, where
     * the growth animation starts.
     */
    record Seen(OmegaNetwork.Frame frame, int received, double before) {}
    /**
     * until is the clock value at which the sight expires.
     */
    record Sight(OmegaNetwork.Sight state, int until) {}

    static final Map<UUID, Seen> beams = new HashMap<>();
    static final Map<UUID, Sight> sights = new HashMap<>();
    /**
     * world is only compared by identity, so a new level, or leaving one, resets all state.
     */
    static int clock; static Object world;

    static void prepare() {
        Minecraft client = Minecraft.m_91087_();
        if (world != client.f_91073_) { world = client.f_91073_; clock = 0; beams.clear(); sights.clear(); }
    }

    public static void frame(OmegaNetwork.Frame frame) {
        prepare();
        // Frames with a mode outside 0 to 2 or over 128 points are dropped and the previous frame
        // stays.
        if (frame.mode() < 0 || frame.mode() > 2 || frame.path().size() > 128) return;
        Seen current = beams.get(frame.owner());
        // A first frame, or one after an ended beam, grows from zero; otherwise it grows from the
        // previous path's length.
        double before = current == null || current.frame.ended()
                ? 0.0 : length(current.frame.path());
        beams.put(frame.owner(), new Seen(frame, clock, before));
    }

    public static void sight(OmegaNetwork.Sight state) {
        prepare();
        // Counts outside 0 to 320 are ignored; zero clears the owner's sight, and any other count
        // sets expiry to clock + ticks.
        if (state.ticks() < 0 || state.ticks() > 320) return;
        if (state.ticks() == 0) sights.remove(state.owner());
        else sights.put(state.owner(), new Sight(state, clock + state.ticks()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        prepare();
        // The clock stops while m_91104_ returns true, so expiry and animation pause with it.
        if (!Minecraft.m_91087_().m_91104_()) clock++;
        // A live beam disappears nine ticks after its last frame and an ended one after eleven,
        // which outlasts its ten-tick fade in render.
        beams.values().removeIf(value -> clock - value.received > (value.frame.ended() ? 10 : 8));
        // For example 5 ticks received at clock 100 gives until 105, removed on the tick the clock
        // reaches 105.
        sights.values().removeIf(value -> value.until <= clock);
    }

    /**
     * An empty or one-point path has length 0.
     */
    public static double length(List<Vec3> path) {
        double result = 0;
        for (int i = 1; i < path.size(); i++) result += path.get(i - 1).m_82554_(path.get(i));
        return result;
    }

    /**
     * Consumes amount segment by segment and ends inside the segment that overruns it: for
     * (0,0,0), (4,0,0), (4,3,0) and amount 5, the first segment leaves 1 and the second, of length
     * 3, ends at fraction 1/3, giving (4,1,0). An amount of zero or less returns only the first
     * point; one at least the total returns the whole path.
     */
    public static List<Vec3> prefix(List<Vec3> path, double amount) {
        if (path.isEmpty()) return List.of();
        ArrayList<Vec3> out = new ArrayList<>(); out.add(path.get(0));
        for (int i = 1; i < path.size() && amount > 0; i++) {
            Vec3 a = path.get(i - 1), b = path.get(i); double segment = a.m_82554_(b);
            if (segment > amount) { out.add(a.m_165921_(b, amount / segment)); break; }
            out.add(b); amount -= segment;
        }
        return out;
    }

    /**
     * Yaw 0 gives (1, 0, 0); the y component is always 0.
     */
    static Vec3 right(LivingEntity entity) {
        double yaw = Math.toRadians(entity.m_6080_()); return new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
    }

    /**
     * The half-width offset comes from m_82537_ of the segment and the camera direction, scaled to
     * radius, with (radius, 0, 0) when that is near zero; segments of near-zero length are
     * skipped. Vertices go out camera-relative, and color is unpacked from 0xRRGGBB with alpha
     * given separately.
     */
    public static void line(PoseStack pose, VertexConsumer out, Vec3 a, Vec3 b,
                            Vec3 camera, double radius, float alpha, int color) {
        if (a.m_82557_(b) < 1.0e-10) return;
        Vec3 view = b.m_82546_(a).m_82537_(camera.m_82546_(a));
        Vec3 side = view.m_82556_() < 1.0e-8 ? new Vec3(radius, 0, 0) : view.m_82541_().m_82490_(radius);
        // One camera-facing quad per segment, relative to the camera.
        for (Vec3 v : List.of(a.m_82549_(side), a.m_82546_(side), b.m_82546_(side), b.m_82549_(side))) {
            Vec3 p = v.m_82546_(camera);
            out.m_252986_(pose.m_85850_().m_252922_(), (float)p.f_82479_, (float)p.f_82480_, (float)p.f_82481_)
                    .m_85950_((color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, alpha)
                    .m_5752_();
        }
    }

    /**
     * Paths under two points draw nothing. Mode 2 widens every radius by 1.55, and the side offset
     * shrinks from .10 to .015 at the last point so the two strands close in at the tip.
     */
    public static void pair(PoseStack pose, VertexConsumer out, List<Vec3> path, Vec3 camera,
                            Vec3 side, float alpha, int mode, float time) {
        if (path.size() < 2) return;
        float energy = mode == 2 ? 1.55f : 1f;
        ArrayList<Vec3> sides = new ArrayList<>(); Vec3 previous = side.m_82541_();
        for (int i = 0; i < path.size(); i++) {
            // The tangent spans the neighbouring points, clamped so the first and last points use
            // their single neighbour.
            Vec3 tangent = path.get(Math.min(path.size() - 1, i + 1)).m_82546_(path.get(Math.max(0, i - 1))).m_82541_();
            // The side is carried over from the previous point rather than a fixed axis, so the
            // strands keep a steady orientation around bends.
            Vec3 projected = previous.m_82546_(tangent.m_82490_(previous.m_82526_(tangent)));
            // When the carried side nearly lines up with the tangent it is rebuilt from the
            // tangent and vertical up, or from the x axis for near-vertical tangents.
            if (projected.m_82556_() < .001)
                projected = Math.abs(tangent.f_82480_) < .9 ? tangent.m_82537_(new Vec3(0, 1, 0)) : new Vec3(1, 0, 0);
            previous = projected.m_82541_(); sides.add(previous.m_82490_(i == path.size() - 1 ? .015 : .10));
        }
        for (int which : new int[]{-1, 1}) {
            double distance = 0;
            for (int i = 1; i < path.size(); i++) {
                Vec3 a = path.get(i - 1), b = path.get(i); double length = a.m_82554_(b);
                Vec3 start = a.m_82549_(sides.get(i - 1).m_82490_(which));
                Vec3 end = b.m_82549_(sides.get(i).m_82490_(which));
                // flow ranges from 0.8 to 1.0, a brightness wave moving along the path over time.
                float flow = .9f + .10f * (float)Math.sin(time * .7 - distance * .7);
                // Four layered lines per segment, from a wide faint glow to a thin bright core;
                // mode 1 only changes the third layer's color.
                line(pose, out, start, end, camera, .105 * energy, alpha * .14f, 0xF22A10);
                line(pose, out, start, end, camera, .037 * energy, alpha * flow, 0xF3260B);
                line(pose, out, start, end, camera, .016 * energy, alpha,
                        mode == 1 ? 0xF29445 : 0xFF9D57);
                line(pose, out, start, end, camera, .006 * energy, alpha * .95f, 0xFFEDB0);
                distance += length;
            }
        }
        // Only interior joints get cubes, not the endpoints.
        for (int i = 1; i < path.size() - 1; i++)
            cube(pose, out, path.get(i), camera, .055 * energy, alpha * .65f, 0xFF5722);
    }

    /**
     * s is half the edge length; every edge line uses radius .008 whatever s is.
     */
    public static void cube(PoseStack pose, VertexConsumer out, Vec3 c, Vec3 camera,
                            double s, float alpha, int color) {
        // The twelve edges of an axis-aligned cube around c.
        for (int axis = 0; axis < 3; axis++)
            for (int a : new int[]{-1, 1}) for (int b : new int[]{-1, 1}) {
                Vec3 first = axis == 0 ? new Vec3(-s, a * s, b * s)
                        : axis == 1 ? new Vec3(a * s, -s, b * s)
                        : new Vec3(a * s, b * s, -s);
                Vec3 second = axis == 0 ? new Vec3(s, a * s, b * s)
                        : axis == 1 ? new Vec3(a * s, s, b * s)
                        : new Vec3(a * s, b * s, s);
                line(pose, out, c.m_82549_(first), c.m_82549_(second), camera, .008,
                        alpha, color);
            }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft client = Minecraft.m_91087_(); if (client.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(YakaTrailRenderType.LINE);
        // Indexing living entities by UUID once per frame makes the owner lookups below map reads.
        Map<UUID, LivingEntity> living = new HashMap<>();
        for (Entity entity : client.f_91073_.m_104735_())
            if (entity instanceof LivingEntity mobile) living.put(mobile.m_20148_(), mobile);

        for (Map.Entry<UUID, Seen> entry : beams.entrySet()) {
            Seen seen = entry.getValue(); OmegaNetwork.Frame beam = seen.frame;
            LivingEntity owner = living.get(entry.getKey());
            double total = length(beam.path());
            // Age counts ticks since arrival, including the partial tick, and drives growth, fade
            // and impact size.
            float age = clock + event.getPartialTick() - seen.received;
            // A live beam grows from its previous length to the new one over two ticks.
            double shown = beam.ended() ? total : seen.before + (total - seen.before)
                    * Math.min(1f, age / 2f);
            List<Vec3> path = new ArrayList<>(prefix(beam.path(), shown));
	            // A live beam's first point follows the owner: m_20299_ at the partial tick plus
	            // .22 along m_20154_.
	            if (owner != null && !path.isEmpty() && !beam.ended())
	                path.set(0, owner.m_20299_(event.getPartialTick()).m_82549_(owner.m_20154_().m_82490_(.22)));
            // Ended beams fade linearly to zero over ten ticks.
            float fade = beam.ended() ? Math.max(0, 1 - age / 10f) : 1f;
	            // Beams starting over 160 blocks from the camera are skipped, compared as squared
	            // distances.
	            if (!path.isEmpty() && path.get(0).m_82557_(camera) < 160 * 160d) {
	                Vec3 side = owner == null ? new Vec3(.9, 0, 0) : right(owner);
	                pair(event.getPoseStack(), lines, path, camera, side, fade, beam.mode(), clock + event.getPartialTick());
                if (beam.ended() && beam.impact() && path.size() > 1) {
	                    Vec3 cell = path.get(path.size() - 1);
	                    // The outer cube's half-size is .12 + .065 × age, so .38 at age 4; the
	                    // inner one grows as .05 + .025 × age.
	                    double relativeSize = .12 + age * .065;
	                    // Two nested cubes grow at the impact point.
	                    cube(event.getPoseStack(), lines, cell, camera, relativeSize,
	                            fade * .8f, 0xFF7C36);
	                    cube(event.getPoseStack(), lines, cell, camera,
	                            .05 + age * .025, fade, 0xFFECC2);
                }
            }
        }

        // Sparks in front of the eyes of every owner with a beam or a charging sight.
        Set<UUID> charginghosts = new HashSet<>(beams.keySet());
        for (var entry : sights.entrySet()) if (entry.getValue().state.charging()) charginghosts.add(entry.getKey());
        for (UUID id : charginghosts) {
            // Skipped when the owner is unloaded, when m_20145_ or m_5833_ is true, or for the
            // local player in first person.
            LivingEntity owner = living.get(id); if (owner == null || owner.m_20145_() || owner.m_5833_() || owner == client.f_91074_
                    && client.f_91066_.m_92176_() == CameraType.FIRST_PERSON) continue;
            Vec3 hand = owner.m_20299_(event.getPartialTick()).m_82549_(owner.m_20154_().m_82490_(.24));
            Vec3 side = right(owner);
            for (int offset : new int[]{-1, 1}) {
                Vec3 point = hand.m_82549_(side.m_82490_(offset * .10));
                line(event.getPoseStack(), lines, point.m_82520_(0, -.025, 0), point.m_82520_(0, .025, 0),
                        camera, .065, .18f, 0xFF240B);
                line(event.getPoseStack(), lines, point.m_82520_(0, -.012, 0), point.m_82520_(0, .012, 0),
                        camera, .035, .95f, 0xFF4D1C);
            }
        }

        Sight ownState = client.f_91074_ == null ? null : sights.get(client.f_91074_.m_20148_());
        // Only a loaded living target within 72 blocks is marked: the cube sits at 60% of its
        // height, half-size 60% of its width but at least .3, colored by charging.
        if (ownState != null && client.f_91073_.m_6815_(ownState.state.target()) instanceof LivingEntity target && target.m_20280_(client.f_91074_) <= 72 * 72d) {
            Vec3 center = target.m_20318_(event.getPartialTick()).m_82520_(0, target.m_20206_() * .60, 0);
            cube(event.getPoseStack(), lines, center, camera,
                    Math.max(.3, target.m_20205_() * .60), .45f,
                    ownState.state.charging() ? 0xFFD3A0 : 0xE94224);
        }
        // Submitted once after all drawing above, with the render type the consumer came from.
        buffers.m_109912_(YakaTrailRenderType.LINE);
    }

    @SubscribeEvent public static void hud(RenderGuiEvent.Post event) {
        // Nothing is drawn without a local player or while f_91080_ is set.
        Minecraft client = Minecraft.m_91087_(); if (client.f_91074_ == null || client.f_91080_ != null) return;
        Sight state = sights.get(client.f_91074_.m_20148_());
        // The label sits at half the m_85445_ width and 23 pixels below half the m_85446_ height.
        if (state != null && state.state.charging())
            event.getGuiGraphics().m_280137_(client.f_91062_, "JUDGMENT",
                    client.m_91268_().m_85445_() / 2, client.m_91268_().m_85446_() / 2 + 23, 0xFFEC794E);
    }
}
