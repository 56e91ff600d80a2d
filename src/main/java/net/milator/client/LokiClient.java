/*
 * Keeps client-side copies of per-player NBT state and short-lived line effects received through
 * LokiNetwork, and uses them to hide players, swap their displayed face and draw glowing line
 * visuals. The state and effect handlers store incoming data in static maps keyed by entity id,
 * and prepare() wipes everything whenever the level object changes. The client tick advances a
 * local clock that expires effects and, on every twentieth tick, prunes ids whose entity is gone
 * and retries face resolution. Render events cancel player and hand rendering for vanished
 * players, and draw each live effect as coloured quads built by draw, ring and line.
 */
package net.milator.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.LokiNetwork;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class LokiClient {

    /**
     * Pairs an effect with the clock value at which it arrived, so its age is clock minus start.
     */
    record Visual(LokiNetwork.Effect effect, int start) {}

    /**
     * Latest state tag per entity id; a null payload is stored as an empty tag, so a lookup
     * returns null only for ids never received or already pruned.
     */
    static final Map<Integer, CompoundTag> STATES = new HashMap<>();
    /**
     * Remembers which UUID each entity id resolved to, so pruning an id can also drop its FACES
     * entry.
     */
    static final Map<Integer, UUID> PROFILES = new HashMap<>();
    /**
     * Keyed by player UUID rather than entity id; a Face is created before its skin is known and
     * filled in later.
     */
    static final Map<UUID, ShapeshiftClient.Face> FACES = new HashMap<>();
    /**
     * Active effects in arrival order; effect() caps the list at 96 by dropping the oldest.
     */
    static final List<Visual> VISUALS = new ArrayList<>();
    /**
     * The level these caches belong to; it is only ever compared by identity.
     */
    static Object world;
    /**
     * Counts unpaused client ticks since the last reset, and effect ages are measured against it.
     */
    static int clock;

    public static ShapeshiftClient.Face face(UUID uuid) {
        return FACES.get(uuid);
    }

    // Drops all cached state whenever the client switches to another level.
    static void prepare() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A null level is also a distinct value, so leaving a world clears the caches as well.
        if (world == level) {
            return;
        }
        STATES.clear();
        PROFILES.clear();
        FACES.clear();
        VISUALS.clear();
        // Resetting the clock is consistent only because VISUALS is emptied in the same step, so
        // no stored start outlives it.
        clock = 0;
        world = level;
    }

    public static void state(LokiNetwork.State state) {
        // prepare runs first so a packet arriving just after a level change lands in fresh maps
        // instead of being wiped by the next tick.
        prepare();
        STATES.put(state.player(), state.data() == null ? new CompoundTag() : state.data());
        // Tried at once; if the player is not loaded yet, the tick retries it as long as the state
        // carries a face tag.
        apply(state.player());
    }

    /**
     * Turns the stored state of one entity id into a FACES entry, acting only when the id resolves
     * to a Player in the current level and a state is stored.
     */
    static void apply(int entity) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !(mc.f_91073_.m_6815_(entity) instanceof Player player)) {
            return;
        }

        CompoundTag state = STATES.get(entity);
        if (state == null) {
            return;
        }

        UUID uuid = player.m_20148_();
        // Recorded before the face check, so pruning can clear FACES even for states without a
        // face.
        PROFILES.put(entity, uuid);
        if (!state.m_128441_("face")) {
            // A state without a face tag removes any earlier face for that player.
            FACES.remove(uuid);
            return;
        }

        GameProfile identity = NbtUtils.m_129228_(state.m_128469_("face"));
        // A profile with no id is ignored, which leaves any earlier face in place.
        if (identity == null || identity.getId() == null) {
            return;
        }

        ShapeshiftClient.Face face = new ShapeshiftClient.Face(identity.getId());
        FACES.put(uuid, face);
        // Skin updates are posted through mc.execute, and the identity check against FACES
        // discards results for a face that has since been replaced or removed.
        mc.m_91109_().m_118817_(identity, (type, location, texture) -> {
            if (type == MinecraftProfileTexture.Type.SKIN) {
                mc.execute(() -> {
                    if (FACES.get(uuid) == face) {
                        face.skin = location;
                        // Any model metadata other than slim, including a missing value, falls
                        // back to default.
                        face.model = "slim".equals(texture.getMetadata("model")) ? "slim" : "default";
                    }
                });
            }
        }, true);
    }

    public static void effect(LokiNetwork.Effect effect) {
        prepare();
        // Durations outside 1 to 100 ticks are dropped; an effect with ticks 100 that arrives at
        // clock 0 is removed when the clock reaches 100.
        if (effect.ticks() < 1 || effect.ticks() > 100) {
            return;
        }
        // At 96 entries the oldest is removed before adding, so the list never holds more than 96.
        if (VISUALS.size() >= 96) {
            VISUALS.remove(0);
        }
        VISUALS.add(new Visual(effect, clock));
    }

    /**
     * True only when a state exists and its vanish entry reads true.
     */
    static boolean hidden(int entity) {
        CompoundTag state = STATES.get(entity);
        return state != null && state.m_128471_("vanish");
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Work happens once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // prepare runs before the level check, so leaving a world clears the caches even when no
        // packets arrive.
        prepare();
        Minecraft mc = Minecraft.m_91087_();
        // While the level is null or m_91104_ holds, the clock stands still, so effects neither
        // age nor expire.
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }

        clock++;
        // For example, an effect with ticks 10 that arrived at clock 40 is removed on the tick the
        // clock reaches 50.
        VISUALS.removeIf(visual -> clock - visual.start >= visual.effect.ticks());
        if (clock % 20 != 0) {
            return;
        }

        // Iterates over a copy of the keys because entries are removed from STATES inside the
        // loop.
        for (int entity : List.copyOf(STATES.keySet())) {
            Entity real = mc.f_91073_.m_6815_(entity);
            // An id the level no longer resolves loses its state, profile and face together.
            if (real == null) {
                STATES.remove(entity);
                UUID uuid = PROFILES.remove(entity);
                if (uuid != null) {
                    FACES.remove(uuid);
                }
                continue;
            }

            // Covers a state that arrived before the player entity was loaded, and retries
            // profiles that previously lacked an id.
            if (real instanceof Player player
                    && !FACES.containsKey(player.m_20148_())
                    && STATES.get(entity).m_128441_("face")) {
                apply(entity);
            }
        }
    }

    @SubscribeEvent
    public static void player(RenderPlayerEvent.Pre event) {
        // Cancelling the Pre event skips drawing a vanished player entirely.
        if (hidden(event.getEntity().m_19879_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // The local player's hands are hidden too when its own state has vanish set.
        if (player != null && hidden(player.m_19879_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Effects are drawn once per frame, at the AFTER_PARTICLES stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource consumers = mc.m_91269_().m_110104_();
        // Every effect writes into this one consumer, and the buffer source is given the same
        // render type once they are all queued.
        VertexConsumer lines = consumers.m_6299_(YakaTrailRenderType.LINE);
        for (Visual visual : VISUALS) {
            LokiNetwork.Effect effect = visual.effect;
            // Squared distance is compared with 64 squared (4096), so effects starting more than
            // 64 blocks from the camera are skipped.
            if (effect.start().m_82557_(camera) > 64.0 * 64.0) {
                continue;
            }

            // Adding the partial tick makes age advance smoothly between ticks.
            float age = clock - visual.start + event.getPartialTick();
            // The effect fades over its last 8 ticks: with ticks 20 at age 16, (20 - 16) / 8 gives
            // 0.5, while earlier values clamp to 1 and later ones to 0.
            float alpha = Math.min(1.0F, Math.max(0.0F, (effect.ticks() - age) / 8.0F));
            draw(effect.kind(), effect.start(), effect.end(), camera, event.getPoseStack(), lines, age, alpha);
        }
        consumers.m_109912_(YakaTrailRenderType.LINE);
    }

    /**
     * dagger returns after its four strokes, but swap falls through, so it and every other kind
     * also get rings at end, with sparks for appear, vanish and pop and a faint straight line for
     * fling and oops.
     */
    static void draw(String kind, Vec3 start, Vec3 end, Vec3 camera,
                     PoseStack pose, VertexConsumer lines, float age, float alpha) {
        if (kind.equals("dagger")) {
            Vec3 direction = end.m_82546_(start).m_82541_();
            // The factor age / 7 reaches 1 after 7 ticks and then stays there, so the blade stops
            // moving at that point.
            Vec3 origin = start.m_165921_(end, Math.min(1.0F, age / 7.0F));
            // A side offset of length 0.11 spaces the two edges and sets the width of the
            // crossguard.
            Vec3 side = direction.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_().m_82490_(0.11);
            Vec3 tip = origin.m_82549_(direction.m_82490_(0.45));
            line(lines, pose, origin.m_82546_(direction.m_82490_(0.25)), tip, camera, alpha, 0.035);
            line(lines, pose, origin.m_82549_(side), tip, camera, alpha, 0.018);
            line(lines, pose, origin.m_82546_(side), tip, camera, alpha, 0.018);
            line(lines, pose, origin.m_82549_(side), origin.m_82546_(side), camera, alpha, 0.025);
            return;
        } else if (kind.equals("swap")) {
            // Two streams half a turn apart in phase, each 16 segments long, arch up to 0.4 above
            // a 0.15 lift at mid-path and wave sideways by 0.1.
            for (int stream = 0; stream < 2; stream++) {
                for (int index = 0; index < 16; index++) {
                    double a = index / 16.0;
                    double b = (index + 1) / 16.0;
                    line(lines, pose,
                            start.m_165921_(end, a).m_82520_(0.0, Math.sin(a * Math.PI) * 0.4 + 0.15, Math.sin(a * 12.0 - age * 0.2 + stream * Math.PI) * 0.1),
                            start.m_165921_(end, b).m_82520_(0.0, Math.sin(b * Math.PI) * 0.4 + 0.15, Math.sin(b * 12.0 - age * 0.2 + stream * Math.PI) * 0.1),
                            camera, alpha * 0.6F, 0.014);
                }
            }
        }

        Vec3 ring = end;
        // kneel draws three fixed rings of radius 0.48 stacked 0.6 apart; other kinds draw two
        // growing rings, where pop at age 10 has radius 0.2 + 0.55 = 0.75 and height stays capped
        // at 1.8.
        int count = kind.equals("kneel") ? 3 : 2;
        for (int index = 0; index < count; index++) {
            double size = kind.equals("pop") ? 0.2 + age * 0.055 : kind.equals("kneel") ? 0.48 : 0.25 + age * 0.04;
            double height = kind.equals("kneel") ? 0.15 + index * 0.6 : Math.min(1.8, age * 0.075 + index * 0.6);
            ring(lines, pose, ring.m_82520_(0.0, height, 0.0), size, camera, age * 0.04 + index, alpha);
        }

        if (kind.equals("appear") || kind.equals("vanish") || kind.equals("pop")) {
            // Eight sparks sit 45 degrees apart, turning with age and drifting outward from radius
            // 0.4 at three heights chosen by index mod 3.
            for (int index = 0; index < 8; index++) {
                double angle = index * Math.PI / 4.0 + age * 0.03;
                Vec3 point = ring.m_82520_(Math.sin(angle) * (0.4 + age * 0.02), 0.25 + index % 3 * 0.55, Math.cos(angle) * (0.4 + age * 0.02));
                line(lines, pose, point, point.m_82520_(0.0, 0.12, 0.0), camera, alpha, 0.025);
            }
        }

        if (kind.equals("fling") || kind.equals("oops")) {
            line(lines, pose, start, end, camera, alpha * 0.5F, 0.013);
        }
    }

    static void ring(VertexConsumer lines, PoseStack pose, Vec3 center, double radius,
                     Vec3 camera, double spin, float alpha) {
        // 24 segments of 15 degrees each are rotated by spin, and skipping indices 0, 6, 12 and 18
        // leaves four gaps.
        for (int index = 0; index < 24; index++) {
            // Every sixth segment is left out, giving a dashed ring.
            if (index % 6 == 0) {
                continue;
            }
            double a = index * Math.PI / 12.0 + spin;
            double b = (index + 1) * Math.PI / 12.0 + spin;
            line(lines, pose, center.m_82520_(Math.sin(a) * radius, 0.0, Math.cos(a) * radius),
                    center.m_82520_(Math.sin(b) * radius, 0.0, Math.cos(b) * radius), camera, alpha, 0.018);
        }
    }

    /**
     * Draws one segment as two flat quads whose corners are pushed either way along a normal
     * derived from the segment and the camera offset.
     */
    static void line(VertexConsumer lines, PoseStack pose, Vec3 a, Vec3 b,
                     Vec3 camera, float alpha, double radius) {
        Vec3 side = b.m_82546_(a).m_82537_(camera.m_82546_(a));
        // A near-zero side vector, for example from a zero-length segment, falls back to the x
        // axis so a zero vector is never normalised.
        Vec3 normal = side.m_82556_() < 1.0e-8 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
        // First pass draws a wide faint glow, second a narrow bright core.
        for (int pass = 0; pass < 2; pass++) {
            // The glow pass is three times as wide as the given radius.
            Vec3 offset = normal.m_82490_(radius * (pass == 0 ? 3 : 1));
            for (Vec3 point : List.of(a.m_82549_(offset), a.m_82546_(offset), b.m_82546_(offset), b.m_82549_(offset))) {
                // Corners are made camera-relative before being written through the pose matrix.
                Vec3 position = point.m_82546_(camera);
                lines.m_252986_(pose.m_85850_().m_252922_(), (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                        .m_85950_(pass == 0 ? 0.18F : 0.72F, pass == 0 ? 0.65F : 1.0F,
                                pass == 0 ? 0.25F : 0.48F, alpha * (pass == 0 ? 0.16F : 0.9F))
                        .m_5752_();
            }
        }
    }
}
