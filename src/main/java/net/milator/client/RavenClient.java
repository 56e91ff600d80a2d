package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.FlightVisualState;
import net.milator.RavenNetwork;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class RavenClient {
    static Object world;
    static int clock;
    static final Map<UUID, CompoundTag> STATES = new HashMap<>();
    static final List<Visual> FX = new ArrayList<>();
    static final Map<UUID, Deque<Sample>> WAKES = new LinkedHashMap<>();

    record Visual(RavenNetwork.Effect e, int start) {}
    record Sample(Vec3 at, int tick) {}
    // Drops all cached visuals when the client level changes
    static void prepare() {
        ClientLevel now = Minecraft.getInstance().level;
        if (world != now) { STATES.clear(); FX.clear(); WAKES.clear(); clock = 0; world = now; }
    }

    public static void state(RavenNetwork.State s) {
        // A null payload is stored as an empty tag, so lookups read false flags instead of
        // failing.
        prepare(); STATES.put(s.player(), s.data() == null ? new CompoundTag() : s.data());
    }

    public static void effect(RavenNetwork.Effect e) {
        // Effects outside 1..120 ticks are dropped; "ward" is never queued because wards are drawn
        // each frame from player state instead.
        prepare(); if (e.ticks() < 1 || e.ticks() > 120 || e.kind().equals("ward")) return;
        // Caps the queue at 48 by evicting the oldest effect.
        if (FX.size() >= 48) FX.remove(0);
        FX.add(new Visual(e, clock));
    }

    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (String name : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(name);
            renderer.addLayer(new RenderLayer<>(renderer) {
                final ModelPart hood = RavenModels.hood(), cape = RavenModels.cloak();
                @Override
                public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                                   float swing, float speed, float partial, float age, float yaw, float pitch) {
                    CompoundTag state = STATES.get(player.getUUID());
                    if (state == null || !state.getBoolean("visible") || player.isInvisible()) return;
                    VertexConsumer ink = buffers.getBuffer(RenderType.entityCutoutNoCull(state.getBoolean("white") ? RavenModels.WHITE : RavenModels.CLOAK));
                    pose.pushPose(); getParentModel().head.translateAndRotate(pose); hood.render(pose, ink, light, OverlayTexture.NO_OVERLAY); pose.popPose();
                    pose.pushPose(); getParentModel().body.translateAndRotate(pose);
                    RavenModels.cape(cape, age, speed + (FlightVisualState.active(player) ? 0.6f : 0f));
                    cape.render(pose, ink, light, OverlayTexture.NO_OVERLAY); pose.popPose();
                }
            });
        }
    }

    static boolean flying(Player player) {
        CompoundTag state = STATES.get(player.getUUID());
        return state != null && state.getBoolean("active") && FlightVisualState.active(player) && !player.isInvisible();
    }

    // Newest sample first; restarts after a teleport-sized jump and keeps at most 10 samples from the last 12 ticks
    static void sample(Deque<Sample> wake, Vec3 at, int tick) {
        // A jump over 8 blocks (64 squared) starts a fresh trail instead of drawing a streak
        // across it.
        if (!wake.isEmpty() && wake.peekFirst().at.distanceToSqr(at) > 64) wake.clear();
        // Moves under about 0.16 blocks (0.025 squared) add no sample, so a hovering player does
        // not fill the deque.
        if (wake.isEmpty() || wake.peekFirst().at.distanceToSqr(at) > .025) wake.addFirst(new Sample(at, tick));
        while (!wake.isEmpty() && (wake.size() > 10 || tick - wake.peekLast().tick > 12)) wake.removeLast();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return; prepare();
        Minecraft client = Minecraft.getInstance(); if (client.level == null || client.isPaused()) return; clock++;
        // The clock only advances while unpaused, so effects freeze rather than expire during a
        // pause.
        FX.removeIf(visual -> clock - visual.start >= visual.e.ticks());
        // Trails are dropped once their player is gone, no longer flying, or beyond 96 blocks of
        // the camera.
        WAKES.keySet().removeIf(id -> {
            Player player = client.level.getPlayerByUUID(id);
            return player == null || !flying(player) || player.distanceToSqr(client.gameRenderer.getMainCamera().getPosition()) > 96 * 96;
        });
        // Every 100 ticks, states of players no longer in the level are discarded.
        if (clock % 100 == 0) STATES.keySet().removeIf(id -> client.level.getPlayerByUUID(id) == null);
        for (AbstractClientPlayer player : client.level.players()) {
            if (!flying(player) || (client.player != null && player.distanceToSqr(client.player) >= 96 * 96)) continue;
            Deque<Sample> wake = WAKES.get(player.getUUID());
            if (wake == null) {
                // At most 32 players get a trail; extras are skipped until a slot frees.
                if (WAKES.size() >= 32) continue;
                wake = new ArrayDeque<>(); WAKES.put(player.getUUID(), wake);
            }
            // Samples are taken at 55% of the bounding box height, about chest level.
            sample(wake, player.position().add(0, player.getBbHeight() * .55, 0), clock);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft client = Minecraft.getInstance(); if (client.level == null) return;
        Vec3 camera = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
        VertexConsumer ink = buffers.getBuffer(YakaTrailRenderType.LINE);
        float partial = event.getPartialTick(); PoseStack pose = event.getPoseStack();
        for (Visual visual : FX) {
            RavenNetwork.Effect effect = visual.e;
            // Fade stays 1 until the last 10 ticks, then falls linearly to 0; for a 30-tick effect
            // at age 25 it is 0.5.
            float age = clock - visual.start + partial, fade = Math.min(1f, Math.max(0f, (effect.ticks() - age) / 10f));
            Vec3 start = effect.start(), end = effect.end();
            Entity source = client.level.getEntity(effect.owner()), target = client.level.getEntity(effect.target());
            if (effect.kind().equals("grasp") && target != null) {
                // Grasp follows its live target as a vertical bar over its height, but is hidden
                // once the target dies or moves over 32 blocks from the recorded start.
                if (!target.isAlive() || target.position().distanceToSqr(start) > 32 * 32) continue; start = target.getPosition(partial); end = start.add(0, target.getBbHeight(), 0);
            }
            if (effect.kind().equals("empathy") && source != null && target != null) {
                if (!source.isAlive() || !target.isAlive() || source.distanceToSqr(target) > 24 * 24) continue;
                start = source.getPosition(partial).add(0, source.getBbHeight() * .75, 0); end = target.getPosition(partial).add(0, target.getBbHeight() * .55, 0);
            }
            if (effect.kind().equals("meditate") && source != null) { CompoundTag state = STATES.get(source.getUUID()); if (state != null && !state.getBoolean("meditating")) continue; }
            // Skipped only when both ends are beyond 96 blocks, so a long beam crossing into view
            // still draws.
            if (start.distanceToSqr(camera) > 96 * 96 && end.distanceToSqr(camera) > 96 * 96) continue;
            draw(effect.kind(), start, end, camera, pose, ink, age, fade);
        }
        int drawn = 0;
        for (AbstractClientPlayer player : client.level.players()) {
            if (player.distanceToSqr(camera) > 96 * 96) continue;
            CompoundTag state = STATES.get(player.getUUID());
            // The counter only advances for warded players, capping ward drawings at 32 per frame.
            if (state != null && state.getBoolean("ward") && player.isAlive() && drawn++ < 32)
                draw("ward", player.getPosition(partial).add(0, 1, 0), player.position(), camera, pose, ink, player.tickCount + partial, 1f);
        }
        for (Map.Entry<UUID, Deque<Sample>> trail : WAKES.entrySet()) {
            Player flier = client.level.getPlayerByUUID(trail.getKey());
            if (flier == null || !flying(flier) || flier.distanceToSqr(camera) > 96 * 96) continue;
            ArrayList<Sample> samples = new ArrayList<>(trail.getValue());
            // flying() has already confirmed a state exists, so this lookup is not null; in first
            // person the two newest samples are skipped so the trail does not start inside the
            // camera.
            boolean white = STATES.get(flier.getUUID()).getBoolean("white"); int first = flier == client.player && client.options.getCameraType().isFirstPerson() ? 2 : 0;
            for (int i = first; i + 1 < samples.size(); i++) {
                // Alpha fades from 0.45 to 0 as a sample ages over 12 ticks.
                Sample a = samples.get(i), b = samples.get(i + 1); float fade = Math.max(0, 1 - (clock + partial - a.tick) / 12f) * .45f;
                Vec3 side = RavenMagic.frame(a.at.subtract(b.at)).right();
                for (int wing : new int[]{-1, 1}) {
                    // The wing spread widens with age, for example 0.35 blocks at i = 0 and 0.47
                    // at i = 8, with a small bob of up to 0.055.
                    Vec3 off = side.scale(wing * (.35 + i * 0.015)).add(0, Math.sin(a.tick * .15 + wing) * .055, 0);
                    line(ink, pose, a.at.add(off), b.at.add(off), camera, fade, .018, white);
                    if (i % 2 == 0) RavenMagic.feather(ink, pose, b.at.add(off), b.at.subtract(a.at), camera, .24, fade, white);
                }
            }
        }
        // Only the trail line type is flushed, leaving other pending buffers alone.
        buffers.endBatch(YakaTrailRenderType.LINE);
    }

    static void draw(String kind, Vec3 start, Vec3 end, Vec3 camera, PoseStack pose, VertexConsumer ink, float age, float fade) { RavenMagic.draw(kind, start, end, camera, pose, ink, age, fade); }

    // Camera-facing strip drawn as three overlapping layers, widest and faintest first
    static void line(VertexConsumer ink, PoseStack pose, Vec3 a, Vec3 b, Vec3 camera, float alpha, double width, boolean white) {
        // Fully faded or zero-length segments emit no quad, because a zero direction has no side
        // vector.
        if (alpha <= 0 || a.distanceToSqr(b) < 1.0E-10) return; alpha = Math.min(1f, alpha);
        // The side vector is normal to both the segment and the view ray, so the strip faces the
        // camera; when they are parallel a fallback frame supplies it.
        Vec3 direction = b.subtract(a), toCamera = camera.subtract(a), sideways = direction.cross(toCamera); if (sideways.lengthSqr() < 1.0E-8) sideways = RavenMagic.frame(b.subtract(a)).right(); else sideways = sideways.normalize();
        for (int layer = 0; layer < 3; layer++) {
            Vec3 wing = sideways.scale(width * (layer == 0 ? 3.6 : layer == 1 ? 1.0 : 0.28));
            float r = white ? .86f : layer == 0 ? .10f : layer == 1 ? .53f : .83f;
            float g = white ? .80f : layer == 0 ? .025f : layer == 1 ? .25f : .68f;
            float blue = white ? 1f : layer == 0 ? .18f : layer == 1 ? .85f : 1f;
            float opacity = alpha * (layer == 0 ? .23f : layer == 1 ? .62f : .80f);
            for (Vec3 point : new Vec3[]{a.add(wing), a.subtract(wing), b.subtract(wing), b.add(wing)}) {
                // Vertices are camera-relative, matching the pose stack of this render stage.
                Vec3 local = point.subtract(camera); ink.vertex(pose.last().pose(), (float) local.x, (float) local.y, (float) local.z).color(r, g, blue, opacity).endVertex();
            }
        }
    }
}
