/*
 * Keeps client-side copies of per-player state and a queue of timed effects that arrive from the
 * network, and draws both as glowing line geometry. The two packet handlers, the tick handler and
 * the world render handler each call prepare first. prepare wipes the effect queue, the arrival
 * times and the shared client state map whenever the level object changes. The tick handler
 * advances a clock that ages effects and expires stale player state. The render handler builds
 * beams and orbs from line segments every frame, and a render layer draws orbs at the arms of
 * players whose state asks for them.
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
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.StarfireNetwork;
import net.milator.StarfireService;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class StarfireClient {
    /**
     * Pairs a received effect with the clock value at its arrival, so its age is clock minus born.
     */
    record Fx(StarfireNetwork.Fx frame, int born) {
    }

    /**
     * Live effects in arrival order with the oldest at the head; effect caps the size and tick
     * removes expired entries.
     */
    static final ArrayDeque<Fx> FX = new ArrayDeque<>();
    /**
     * Clock value of each player's last state packet, which tick uses to expire entries in
     * StarfireService.CLIENT.
     */
    static final Map<UUID, Integer> RECEIVED = new HashMap<>();
    /**
     * Level reference seen by the last prepare call; a different reference means the world
     * changed.
     */
    static Object world;
    /**
     * Ticks counted since the last reset; tick does not advance it when its second early-return
     * check passes.
     */
    static int clock;

    /**
     * The comparison is by reference and also catches a switch to or from null, so effects and
     * player state never carry over between worlds.
     */
    static void prepare() {
        Object level = Minecraft.m_91087_().f_91073_;
        if (world != level) {
            world = level;
            clock = 0;
            FX.clear();
            RECEIVED.clear();
            StarfireService.CLIENT.clear();
        }
    }

    /**
     * A packet with null data is ignored, so it neither clears nor refreshes the entry, which then
     * runs out through tick.
     */
    public static void state(StarfireNetwork.State packet) {
        prepare();
        if (packet.data() != null) {
            StarfireService.CLIENT.put(packet.owner(), packet.data());
            RECEIVED.put(packet.owner(), clock);
        }
    }

    public static void effect(StarfireNetwork.Fx packet) {
        prepare();
        // Cap the queue at 128 effects, dropping the oldest first.
        while (FX.size() >= 128) FX.removeFirst();
        FX.addLast(new Fx(packet, clock));
    }

    /**
     * With no stored state the flag is read from a fresh empty tag instead.
     */
    public static boolean active(Player player) {
        return StarfireService.CLIENT.getOrDefault(player.m_20148_(), new CompoundTag()).m_128471_("active");
    }

    /**
     * Runs once per client tick, only in the END phase.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        prepare();
        if (Minecraft.m_91087_().m_91104_())
            return;
        clock++;
        // An effect born at clock 10 with 20 ticks is removed when clock reaches 30.
        FX.removeIf(fx -> clock - fx.born >= fx.frame().ticks());
        // Drop a player's state when no refresh arrived for more than 45 ticks.
        for (UUID id : List.copyOf(RECEIVED.keySet()))
            if (clock - RECEIVED.get(id) > 45) {
                // The loop walks a copy of the keys, so removing from the HashMap here cannot
                // raise a ConcurrentModificationException; an entry stamped at 100 survives
                // through clock 145 and goes at 146.
                RECEIVED.remove(id);
                StarfireService.CLIENT.remove(id);
            }
    }

    /// One line segment in camera-relative coordinates, drawn through ScarletClient.
    static void line(PoseStack pose, VertexConsumer buffer, Vec3 first, Vec3 second, Vec3 camera, double width, float alpha, int color) {
        ScarletClient.line(pose, buffer, first, second, camera, width, alpha, color);
    }

    /**
     * Draws a beam as three stacked lines, with width falling and opacity rising, plus two helices
     * of 12 segments each. side and up form a frame around the beam, and a beam shorter than 1e-4
     * is skipped.
     */
    public static void stream(PoseStack pose, VertexConsumer buffer, Vec3 start, Vec3 target, Vec3 camera, float age, float alpha, double radius) {
        Vec3 span = target.m_82546_(start);
        if (span.m_82556_() < 1.0E-8)
            return;
        Vec3 forward = span.m_82541_();
        Vec3 side = forward.m_82537_(new Vec3(0, 1, 0));
        // When side comes out near zero length, a fixed x axis takes its place so the normalizing
        // step below has a usable vector.
        if (side.m_82556_() < 1.0E-6)
            side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        Vec3 up = forward.m_82537_(side);
        // Three layered core lines, then two helices winding around the beam.
        line(pose, buffer, start, target, camera, radius * 3.0, alpha * 0.12f, 0x41E35A);
        line(pose, buffer, start, target, camera, radius, alpha * 0.80f, 0x8CFF42);
        line(pose, buffer, start, target, camera, radius * 0.28, alpha, 0xEFFFC8);
        for (int helix = 0; helix < 2; helix++) {
            Vec3 previous = start;
            for (int segment = 1; segment <= 12; segment++) {
                double progress = segment / 12.0;
                // The phase winds 20 radians along the beam and scrolls with age; the second helix
                // is offset by pi so the two sit opposite each other.
                double phase = progress * 20.0 - age * 0.65 + helix * Math.PI;
                // The helix radius is 1.6 times the beam radius scaled by sin(progress*pi), zero
                // at both ends and widest midway; with radius 0.1 the middle offset is 0.16.
                Vec3 point = start.m_165921_(target, progress)
                        .m_82549_(side.m_82490_(Math.cos(phase) * radius * 1.6 * Math.sin(progress * Math.PI)))
                        .m_82549_(up.m_82490_(Math.sin(phase) * radius * 1.6 * Math.sin(progress * Math.PI)));
                line(pose, buffer, previous, point, camera, radius * 0.18, alpha * 0.65f, 0xAFFF6A);
                previous = point;
            }
        }
    }

    /**
     * Draws a wire sphere as three circles, one in each axis plane, each built from four chords
     * that turn slowly with age. Three crosshair lines through the center span 0.55 times the
     * radius on each side.
     */
    static void orb(PoseStack pose, VertexConsumer buffer, Vec3 center, Vec3 camera, double radius, float age, float alpha) {
        for (int axis = 0; axis < 3; axis++) {
            for (int quarter = 0; quarter < 4; quarter++) {
                double first = quarter * Math.PI / 2.0 + age * 0.06;
                double second = first + Math.PI / 2.0;
                Vec3 a = axis == 0 ? new Vec3(Math.cos(first) * radius, Math.sin(first) * radius, 0)
                        : axis == 1 ? new Vec3(Math.cos(first) * radius, 0, Math.sin(first) * radius)
                        : new Vec3(0, Math.cos(first) * radius, Math.sin(first) * radius);
                Vec3 b = axis == 0 ? new Vec3(Math.cos(second) * radius, Math.sin(second) * radius, 0)
                        : axis == 1 ? new Vec3(Math.cos(second) * radius, 0, Math.sin(second) * radius)
                        : new Vec3(0, Math.cos(second) * radius, Math.sin(second) * radius);
                line(pose, buffer, center.m_82549_(a), center.m_82549_(b), camera, 0.014, alpha, 0x9BFF54);
            }
        }
        for (Vec3 axis : new Vec3[]{new Vec3(radius * .55, 0, 0), new Vec3(0, radius * .55, 0), new Vec3(0, 0, radius * .55)})
            line(pose, buffer, center.m_82546_(axis), center.m_82549_(axis), camera, 0.026, alpha * .9f, 0xE7FFBA);
    }

    /**
     * fade rises from 0 to 1 over the effect's ticks while alpha falls from 1 to 0; with 20 ticks
     * at age 5, fade is 0.25 and alpha 0.75. Kinds 0 and 1 differ only in beam and orb size, and
     * any kind outside 0 to 5 draws nothing.
     */
    public static void geometry(PoseStack pose, VertexConsumer buffer, StarfireNetwork.Fx fx, Vec3 camera, float age) {
        float fade = Math.min(1f, age / fx.ticks());
        float alpha = Math.max(0f, 1f - fade);
        Vec3 origin = fx.from(), target = fx.to();
        switch (fx.kind()) {
            case 0, 1 -> {
                stream(pose, buffer, origin, target, camera, age, alpha, fx.kind() == 1 ? 0.10 : 0.035);
                orb(pose, buffer, target, camera, fx.kind() == 1 ? 0.27 : 0.12, age, alpha);
            }
            case 2 -> {
                for (int i = 0; i < 12; i++) {
                    // Twelve directions 30 degrees apart around the vertical, tilted by -0.6, 0 or
                    // 0.6 in turn as i mod 3 cycles.
                    double angle = i * Math.PI / 6.0, high = (i % 3 - 1) * .6;
                    Vec3 direction = new Vec3(Math.cos(angle), high, Math.sin(angle)).m_82541_();
                    line(pose, buffer, origin.m_82549_(direction.m_82490_(.08 + fade * .8)), origin.m_82549_(direction.m_82490_(.30 + fade * 1.4)), camera, 0.018, alpha, 0xB9FF74);
                }
                orb(pose, buffer, origin, camera, .08 + fade * .4, age, alpha);
            }
            case 3 -> {
                stream(pose, buffer, origin, target, camera, age, alpha, .09);
                orb(pose, buffer, target, camera, .16 + fade * .8, age, alpha);
            }
            // Here alpha rises instead of falling and reaches 1 once fade is one third.
            case 4 -> orb(pose, buffer, origin, camera, .10 + fade * .30, age, Math.min(1f, fade * 3f));
            case 5 -> {
                // Three stacked rings expanding outward from the origin.
                for (int set = 0; set < 3; set++) for (int i = 0; i < 24; i++) {
                    double angle = i * Math.PI / 12.0, second = angle + Math.PI / 12.0;
                    // The ring radius grows from 0.3 to 6.3 over the effect; the outer sets are
                    // raised or lowered by a fifth of that radius, and the middle set is drawn
                    // brighter.
                    double distance = .3 + fade * 6.0f;
                    Vec3 a = new Vec3(Math.cos(angle) * distance, Math.sin(angle * 3 + set) * .08 + (set - 1) * distance * .20, Math.sin(angle) * distance);
                    Vec3 b = new Vec3(Math.cos(second) * distance, Math.sin(second * 3 + set) * .08 + (set - 1) * distance * .20, Math.sin(second) * distance);
                    line(pose, buffer, origin.m_82549_(a), origin.m_82549_(b), camera, .025, alpha * (1f - set * .15f), set == 1 ? 0xE2FFB4 : 0x6EF74A);
                }
                orb(pose, buffer, origin, camera, .2 + fade, age, alpha);
            }
            default -> {
            }
        }
    }

    /**
     * Acts only at the AFTER_PARTICLES stage. It draws every queued effect whose origin is within
     * 96 blocks of the camera, then two eye beams for each player who passes the checks below. All
     * geometry goes to a single consumer of the LINE render type.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        prepare();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer linesL = buffers.m_6299_(YakaTrailRenderType.LINE);
        PoseStack pose = event.getPoseStack();
        float partial = event.getPartialTick();
        for (Fx fx : FX) {
            // The squared distance is compared with 96*96, which is 96 blocks.
            if (fx.frame.from().m_82557_(camera) < 96 * 96)
                geometry(pose, linesL, fx.frame, camera, clock - fx.born + partial);
        }
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            CompoundTag state = StarfireService.CLIENT.get(player.m_20148_());
            // A player is skipped without stored state, without both the active and eyes flags,
            // when failing any of the other player checks, or when farther than 64 blocks.
            if (state == null || !state.m_128471_("active") || !state.m_128471_("eyes") || !player.m_6084_() || player.m_20145_() || player.m_5833_() || player.m_20238_(camera) > 64 * 64)
                continue;
            Vec3 origin = player.m_20299_(partial);
            Vec3 aim = player.m_20252_(partial);
            // The beam length is beam_range clamped to 0..40, so 55 gives 40 and a negative value
            // gives 0.
            Vec3 target = origin.m_82549_(aim.m_82490_(Math.max(0f, Math.min(40f, state.m_128457_("beam_range")))));
            // The beam stops where the ray meets block collision shapes, ignoring fluids.
            Vec3 clipped = mc.f_91073_.m_45547_(new ClipContext(origin, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
            // A horizontal offset of 0.105 taken from the player's yaw; eye values -1 and 1 put
            // one beam on each side, each pushed 0.14 along the aim.
            Vec3 side = new Vec3(Math.cos(Math.toRadians(player.m_146908_())), 0, Math.sin(Math.toRadians(player.m_146908_()))).m_82490_(.105);
            for (int eye : new int[]{-1, 1}) stream(pose, linesL, origin.m_82549_(side.m_82490_(eye)).m_82549_(aim.m_82490_(.14)), clipped, camera, player.f_19797_ + partial, .85f, .018);
        }
        buffers.m_109912_(YakaTrailRenderType.LINE);
    }

    /// Adds the hand-orb layer to every player skin renderer.
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (String shape : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(shape);
            if (renderer != null) renderer.m_115326_(new Hands(renderer));
        }
    }

    /**
     * Draws an orb at each arm of players whose state is active and has hands or charging set;
     * while charging the orb is larger, 0.23 against 0.14.
     */
    static final class Hands extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        Hands(PlayerRenderer parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float swing, float amount, float partial, float age, float yaw, float pitch) {
            CompoundTag state = StarfireService.CLIENT.get(player.m_20148_());
            if (state == null || !state.m_128471_("active") || player.m_20145_() || !player.m_6084_()
                    || !state.m_128471_("hands") && !state.m_128471_("charging")) return;
            // Both arm parts take the same steps; only the sideways shift toward the hand differs.
            for (ModelPart part : new ModelPart[]{m_117386_().f_102812_, m_117386_().f_102811_}) {
                pose.m_85836_();
                // Move into the arm's transform and out to the hand.
                part.m_104299_(pose);
                // The x shift is one sixteenth of a unit, or half that for the slim model, with
                // its sign flipped for the second part; the y shift sums to 0.65625.
                pose.m_85837_((part == m_117386_().f_102812_ ? 1 : -1) * (player.m_108564_().equals("slim") ? .5 : 1) / 16.0, .28125 + .28125 + .09375, 0);
                Vector3f projected = new Matrix4f(pose.m_85850_().m_252922_()).invert().transformPosition(new Vector3f());
                // The inverse pose maps the view origin into the arm's local
                // space; it serves as the camera position for the orb.
                Vec3 local = new Vec3(projected.x, projected.y, projected.z);
                pose.m_85837_(local.f_82479_, local.f_82480_, local.f_82481_);
                orb(pose, buffers.m_6299_(YakaTrailRenderType.LINE), Vec3.f_82478_, local, state.m_128471_("charging") ? .23 : .14, age, .65f);
                pose.m_85849_();
            }
        }
    }
}
