/*
 * Holds client-side state for raven visuals and draws them. Network handlers deliver per-player
 * flag tags (state) and short-lived effects (effect). The tick handler ages the effects and
 * records motion wakes for flying players, and the level-stage render handler draws effects, wards
 * and wakes as camera-facing strips in one line buffer. Every cache is static and is cleared by
 * prepare whenever the client level object changes. The shared tick counter clock times effect
 * ages and sample ticks. layers adds a hood and cape layer to each player skin renderer, and that
 * layer reads the same tags.
 */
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
    /**
     * Compared by identity in prepare, so leaving a level (null) also counts as a change.
     */
    static Object world;
    /**
     * Advances only in ticks that pass the checks at the top of tick, and is reset to 0 on a level
     * change.
     */
    static int clock;
    /**
     * Latest tag per player. A null payload is stored as an empty tag, so later flag reads on it
     * are false.
     */
    static final Map<UUID, CompoundTag> STATES = new HashMap<>();
    /**
     * Active effects in arrival order, capped at 48.
     */
    static final List<Visual> FX = new ArrayList<>();
    /**
     * Sample trails per flying player, capped at 32 entries when a new trail is started.
     */
    static final Map<UUID, Deque<Sample>> WAKES = new LinkedHashMap<>();

    record Visual(RavenNetwork.Effect e, int start) {}
    record Sample(Vec3 at, int tick) {}
    // Drops all cached visuals when the client level changes
    static void prepare() {
        ClientLevel now = Minecraft.m_91087_().f_91073_;
        if (world != now) { STATES.clear(); FX.clear(); WAKES.clear(); clock = 0; world = now; }
    }

    public static void state(RavenNetwork.State s) {
        prepare(); STATES.put(s.player(), s.data() == null ? new CompoundTag() : s.data());
    }

    public static void effect(RavenNetwork.Effect e) {
        // Drops durations outside 1..120 (for example 0 or 121 ticks) and the "ward" kind, which
        // is drawn from the per-player ward flag instead.
        prepare(); if (e.ticks() < 1 || e.ticks() > 120 || e.kind().equals("ward")) return;
        // Effects are appended, so removing index 0 evicts the oldest once 48 are held.
        if (FX.size() >= 48) FX.remove(0);
        FX.add(new Visual(e, clock));
    }

    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (String name : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(name);
            renderer.m_115326_(new RenderLayer<>(renderer) {
                final ModelPart hood = RavenModels.hood(), cape = RavenModels.cloak();
                @Override
                public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                                   float swing, float speed, float partial, float age, float yaw, float pitch) {
                    CompoundTag state = STATES.get(player.m_20148_());
                    // Draws nothing for players with no tag, with the "visible" flag false, or for
                    // whom the check at the end of this line passes.
                    if (state == null || !state.m_128471_("visible") || player.m_20145_()) return;
                    VertexConsumer ink = buffers.m_6299_(RenderType.m_110458_(state.m_128471_("white") ? RavenModels.WHITE : RavenModels.CLOAK));
                    // The hood follows the head part's transform and the cape follows the body
                    // part's, each inside its own push/pop so the pose is unchanged after the
                    // layer.
                    pose.m_85836_(); m_117386_().f_102808_.m_104299_(pose); hood.m_104301_(pose, ink, light, OverlayTexture.f_118083_); pose.m_85849_();
                    pose.m_85836_(); m_117386_().f_102810_.m_104299_(pose);
                    // Adds 0.6 to the cape animation speed while FlightVisualState reports the
                    // player active.
                    RavenModels.cape(cape, age, speed + (FlightVisualState.active(player) ? 0.6f : 0f));
                    cape.m_104301_(pose, ink, light, OverlayTexture.f_118083_); pose.m_85849_();
                }
            });
        }
    }

    static boolean flying(Player player) {
        CompoundTag state = STATES.get(player.m_20148_());
        // Needs a stored tag with "active" set, FlightVisualState agreeing, and the final check on
        // the player failing.
        return state != null && state.m_128471_("active") && FlightVisualState.active(player) && !player.m_20145_();
    }

    // Newest sample first; restarts after a teleport-sized jump and keeps at most 10 samples from the last 12 ticks
    static void sample(Deque<Sample> wake, Vec3 at, int tick) {
        // A jump with squared distance above 64 (more than 8 blocks) clears the trail so no
        // segment spans it. A move with squared distance up to 0.025 (about 0.16 blocks) adds no
        // sample.
        if (!wake.isEmpty() && wake.peekFirst().at.m_82557_(at) > 64) wake.clear();
        if (wake.isEmpty() || wake.peekFirst().at.m_82557_(at) > .025) wake.addFirst(new Sample(at, tick));
        while (!wake.isEmpty() && (wake.size() > 10 || tick - wake.peekLast().tick > 12)) wake.removeLast();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return; prepare();
        Minecraft client = Minecraft.m_91087_(); if (client.f_91073_ == null || client.m_91104_()) return; clock++;
        // An effect expires once its age reaches its duration, for example one started at clock 10
        // with 20 ticks is removed at clock 30.
        FX.removeIf(visual -> clock - visual.start >= visual.e.ticks());
        // Trails are dropped for players who are gone or no longer flying, or who are more than 96
        // blocks (squared 9216) from the camera position.
        WAKES.keySet().removeIf(id -> {
            Player player = client.f_91073_.m_46003_(id);
            return player == null || !flying(player) || player.m_20238_(client.f_91063_.m_109153_().m_90583_()) > 96 * 96;
        });
        // Every 100 ticks, tags for players no longer in the level are purged.
        if (clock % 100 == 0) STATES.keySet().removeIf(id -> client.f_91073_.m_46003_(id) == null);
        for (AbstractClientPlayer player : client.f_91073_.m_6907_()) {
            // Skips non-fliers and players 96 or more blocks from the local player. A new trail
            // starts only while fewer than 32 exist, but existing trails keep sampling.
            if (!flying(player) || (client.f_91074_ != null && player.m_20280_(client.f_91074_) >= 96 * 96)) continue;
            Deque<Sample> wake = WAKES.get(player.m_20148_());
            if (wake == null) {
                if (WAKES.size() >= 32) continue;
                wake = new ArrayDeque<>(); WAKES.put(player.m_20148_(), wake);
            }
            // Samples at 55% of the player's height above the position.
            sample(wake, player.m_20182_().m_82520_(0, player.m_20206_() * .55, 0), clock);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Everything is written into the single LINE buffer, which is ended as one batch at the
        // end of the method.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft client = Minecraft.m_91087_(); if (client.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        VertexConsumer ink = buffers.m_6299_(YakaTrailRenderType.LINE);
        float partial = event.getPartialTick(); PoseStack pose = event.getPoseStack();
        for (Visual visual : FX) {
            RavenNetwork.Effect effect = visual.e;
            // Age includes the partial tick. Fade stays at 1 until the last 10 ticks and then
            // falls linearly, for example 40 ticks at age 35 gives 0.5.
            float age = clock - visual.start + partial, fade = Math.min(1f, Math.max(0f, (effect.ticks() - age) / 10f));
            Vec3 start = effect.start(), end = effect.end();
            Entity source = client.f_91073_.m_6815_(effect.owner()), target = client.f_91073_.m_6815_(effect.target());
            // "grasp" is re-anchored as a vertical line along a living target's interpolated body.
            // It is skipped once that target is more than 32 blocks from the sent start. With no
            // target found, the sent endpoints are used.
            if (effect.kind().equals("grasp") && target != null) {
                if (!target.m_6084_() || target.m_20182_().m_82557_(start) > 32 * 32) continue; start = target.m_20318_(partial); end = start.m_82520_(0, target.m_20206_(), 0);
            }
            // "empathy" runs from 75% of the source's height to 55% of the target's height. It is
            // skipped if either entity is not alive or the two are more than 24 blocks apart.
            if (effect.kind().equals("empathy") && source != null && target != null) {
                if (!source.m_6084_() || !target.m_6084_() || source.m_20280_(target) > 24 * 24) continue;
                start = source.m_20318_(partial).m_82520_(0, source.m_20206_() * .75, 0); end = target.m_20318_(partial).m_82520_(0, target.m_20206_() * .55, 0);
            }
            // "meditate" is hidden once the source's tag reports not meditating. A source with no
            // tag still shows it.
            if (effect.kind().equals("meditate") && source != null) { CompoundTag state = STATES.get(source.m_20148_()); if (state != null && !state.m_128471_("meditating")) continue; }
            // Culled only when both endpoints are beyond 96 blocks.
            if (start.m_82557_(camera) > 96 * 96 && end.m_82557_(camera) > 96 * 96) continue;
            draw(effect.kind(), start, end, camera, pose, ink, age, fade);
        }
        // Because of the short-circuit, drawn grows only for players that pass the tag, ward and
        // alive checks, which caps wards at 32. Their age comes from the player's own tick count.
        int drawn = 0;
        for (AbstractClientPlayer player : client.f_91073_.m_6907_()) {
            if (player.m_20238_(camera) > 96 * 96) continue;
            CompoundTag state = STATES.get(player.m_20148_());
            if (state != null && state.m_128471_("ward") && player.m_6084_() && drawn++ < 32)
                draw("ward", player.m_20318_(partial).m_82520_(0, 1, 0), player.m_20182_(), camera, pose, ink, player.f_19797_ + partial, 1f);
        }
        for (Map.Entry<UUID, Deque<Sample>> trail : WAKES.entrySet()) {
            Player flier = client.f_91073_.m_46003_(trail.getKey());
            if (flier == null || !flying(flier) || flier.m_20238_(camera) > 96 * 96) continue;
            // The trail is copied to a list for indexed access, with index 0 as the newest sample.
            ArrayList<Sample> samples = new ArrayList<>(trail.getValue());
            // The tag lookup is non-null because flying required it. For the local player, when
            // the camera check passes, the two newest samples are skipped so the trail does not
            // start at the viewer.
            boolean white = STATES.get(flier.m_20148_()).m_128471_("white"); int first = flier == client.f_91074_ && client.f_91066_.m_92176_().m_90612_() ? 2 : 0;
            for (int i = first; i + 1 < samples.size(); i++) {
                // Fade follows the age of the segment's newer sample: 0.45 when fresh, 0.225 at 6
                // ticks and 0 at 12 ticks.
                Sample a = samples.get(i), b = samples.get(i + 1); float fade = Math.max(0, 1 - (clock + partial - a.tick) / 12f) * .45f;
                Vec3 side = RavenMagic.frame(a.at.m_82546_(b.at)).right();
                for (int wing : new int[]{-1, 1}) {
                    // Two strands, one on each side of the path, spread from 0.35 by 0.015 per
                    // older index and bob up to 0.055 on a sine of the sample tick. A feather is
                    // added at every second segment.
                    Vec3 off = side.m_82490_(wing * (.35 + i * 0.015)).m_82520_(0, Math.sin(a.tick * .15 + wing) * .055, 0);
                    line(ink, pose, a.at.m_82549_(off), b.at.m_82549_(off), camera, fade, .018, white);
                    if (i % 2 == 0) RavenMagic.feather(ink, pose, b.at.m_82549_(off), b.at.m_82546_(a.at), camera, .24, fade, white);
                }
            }
        }
        buffers.m_109912_(YakaTrailRenderType.LINE);
    }

    static void draw(String kind, Vec3 start, Vec3 end, Vec3 camera, PoseStack pose, VertexConsumer ink, float age, float fade) { RavenMagic.draw(kind, start, end, camera, pose, ink, age, fade); }

    // Camera-facing strip drawn as three overlapping layers, widest and faintest first
    static void line(VertexConsumer ink, PoseStack pose, Vec3 a, Vec3 b, Vec3 camera, float alpha, double width, boolean white) {
        // Skips invisible or zero-length segments and clamps alpha to at most 1.
        if (alpha <= 0 || a.m_82557_(b) < 1.0E-10) return; alpha = Math.min(1f, alpha);
        // The side vector is perpendicular to both the segment and the view. When the two are
        // nearly parallel (squared cross length below 1e-8), the frame's right vector is used
        // instead.
        Vec3 direction = b.m_82546_(a), toCamera = camera.m_82546_(a), sideways = direction.m_82537_(toCamera); if (sideways.m_82556_() < 1.0E-8) sideways = RavenMagic.frame(b.m_82546_(a)).right(); else sideways = sideways.m_82541_();
        for (int layer = 0; layer < 3; layer++) {
            // The half-widths are 3.6, 1.0 and 0.28 times width, with opacities 0.23, 0.62 and
            // 0.80. White uses one colour for every layer, and otherwise the colour brightens from
            // the outer layer to the inner one.
            Vec3 wing = sideways.m_82490_(width * (layer == 0 ? 3.6 : layer == 1 ? 1.0 : 0.28));
            float r = white ? .86f : layer == 0 ? .10f : layer == 1 ? .53f : .83f;
            float g = white ? .80f : layer == 0 ? .025f : layer == 1 ? .25f : .68f;
            float blue = white ? 1f : layer == 0 ? .18f : layer == 1 ? .85f : 1f;
            float opacity = alpha * (layer == 0 ? .23f : layer == 1 ? .62f : .80f);
            // The quad corners run a+w, a−w, b−w, b+w and are emitted relative to the camera
            // position.
            for (Vec3 point : new Vec3[]{a.m_82549_(wing), a.m_82546_(wing), b.m_82546_(wing), b.m_82549_(wing)}) {
                Vec3 local = point.m_82546_(camera); ink.m_252986_(pose.m_85850_().m_252922_(), (float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_).m_85950_(r, g, blue, opacity).m_5752_();
            }
        }
    }
}
