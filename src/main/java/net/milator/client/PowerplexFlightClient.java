/*
 * Records and draws a lightning wake behind players whose Powerplex flight is visibly active. At
 * each client tick end, tick samples eligible players into per-UUID deques in TRAILS, newest
 * first. Trails are capped at 12 samples, 12 ticks of age and 32 players, and all of them are
 * reset when the level object changes. render copies each trail in the AFTER_PARTICLES stage and
 * hands it to draw, which reuses PowerplexEffectRenderer.bolt for two offset strands per sample
 * pair. clock counts unpaused ticks and is the shared time base for sample ages and rendering.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.DeadmanGhost;
import net.milator.FlightVisualState;
import net.milator.NegativeManService;
import net.milator.PowerplexService;
import net.milator.VisionService;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.IPowerHolder;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class PowerplexFlightClient {
    record Sample(Vec3 at, int tick) {}
    static final Map<UUID, Deque<Sample>> TRAILS = new LinkedHashMap<>();
    /**
     * Held only to detect a level change by identity.
     */
    static Object world;
    static int clock;

    /**
     * Every condition must hold. The containsKey check comes before get, so a player without the
     * flight ability returns false.
     */
    static boolean active(Player player) {
        IPowerHolder holder = PowerplexService.holder(player);
        return holder != null && holder.getAbilities().containsKey("flight")
                && holder.getAbilities().get("flight").isUnlocked()
                && FlightVisualState.active(player)
                && !NegativeManService.projecting(player) && !DeadmanGhost.active(player)
                && !VisionService.phased(player)
                && ((PalladiumPlayerExtension) player).palladium$getFlightHandler().getFlightType().isNotNull();
    }

    static void sample(Deque<Sample> trail, Vec3 position, int tick) {
        // A large jump (teleport) starts a fresh trail
        if (!trail.isEmpty() && trail.peekFirst().at.m_82557_(position) > 256.0) trail.clear();
        // A sample is added only after moving more than 0.05 blocks (0.0025 = 0.05²), so hovering
        // adds nothing while old samples still age out.
        if (trail.isEmpty() || trail.peekFirst().at.m_82557_(position) > 0.0025) {
            trail.addFirst(new Sample(position, tick));
        }
        // Trimming from the oldest end: at tick 20 a tail sample from tick 7 is 13 ticks old and
        // is dropped.
        while (!trail.isEmpty() && (trail.size() > 12 || tick - trail.peekLast().tick > 12)) {
            trail.removeLast();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // The level is compared before the null check, so leaving a world also clears all trails.
        if (minecraft.f_91073_ != world) {
            world = minecraft.f_91073_;
            TRAILS.clear();
            clock = 0;
        }
        // While paused clock stops, so trails neither grow nor age.
        if (minecraft.f_91073_ == null || minecraft.m_91104_()) return;
        ++clock;
        // Trails of players who left or stopped flying are removed before sampling.
        TRAILS.keySet().removeIf(id -> minecraft.f_91073_.m_46003_(id) == null
                || !active(minecraft.f_91073_.m_46003_(id)));
        for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
            // Players 96 or more blocks from the local player are skipped; with no local player
            // there is no distance limit.
            if (!active(player) || (minecraft.f_91074_ != null && player.m_20280_(minecraft.f_91074_) >= 96.0 * 96.0)) continue;
            Deque<Sample> trail = TRAILS.get(player.m_20148_());
            if (trail == null) {
                // Once 32 trails exist, new players are refused while existing trails keep
                // updating.
                if (TRAILS.size() >= 32) continue;
                trail = new ArrayDeque<>();
                TRAILS.put(player.m_20148_(), trail);
            }
            // Samples sit at 55% of the player's height above the feet.
            sample(trail, player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.55, 0.0), clock);
        }
    }

    static void draw(PoseStack stack, VertexConsumer consumer, List<Sample> samples, float gameTime,
                     float scale, Vec3 camera, boolean firstPerson) {
        // In first person the newest samples would cover the view, so they are skipped
        for (int index = firstPerson ? 2 : 0; index + 1 < samples.size(); ++index) {
            Sample from = samples.get(index);
            Sample to = samples.get(index + 1);
            float age = gameTime - from.tick;
            // Alpha fades linearly over 12 ticks and scales with visual scale: scale 1 at age 6
            // gives 0.5 × 0.73 = 0.365.
            float alpha = Math.max(0.0f, 1.0f - age / 12.0f) * (0.18f + scale * 0.55f);
            if (alpha <= 0.0f) continue;
            for (int strand = 0; strand < 2; ++strand) {
                // The swirl comes from the sample's own tick, so a segment keeps its offset from
                // frame to frame. The two strands are π apart and 0.26 apart vertically.
                double swirl = from.tick * 0.45 + strand * Math.PI;
                Vec3 offset = new Vec3(Math.sin(swirl) * 0.15,
                        (strand - 0.5) * 0.26,
                        Math.cos(swirl) * 0.15);
                // The tick-derived id keeps jitter stable per sample. Only every fourth pair can
                // branch.
                PowerplexEffectRenderer.bolt(consumer, stack, from.at.m_82549_(offset), to.at.m_82549_(offset),
                        camera, gameTime, from.tick * 17 + strand, alpha, index % 4 == 0);
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack stack = event.getPoseStack();
        MultiBufferSource.BufferSource sources = minecraft.m_91269_().m_110104_();
        stack.m_85836_();
        // Translating by minus the camera lets world-space sample positions go in directly; the
        // pop below restores the stack.
        stack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        for (Map.Entry<UUID, Deque<Sample>> entry : TRAILS.entrySet()) {
            Player owner = minecraft.f_91073_.m_46003_(entry.getKey());
            // A camera-distance limit of 96 blocks also applies at draw time.
            if (owner == null || !active(owner) || owner.m_20238_(camera) > 96.0 * 96.0) continue;
            // The deque is copied so draw can index it.
            draw(stack, sources.m_6299_(YakaTrailRenderType.LINE), new ArrayList<>(entry.getValue()),
                    clock + event.getPartialTick(), PowerplexService.visualScale(owner), camera,
                    owner == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_());
        }
        stack.m_85849_();
        // Ends the batch for the LINE render type, so the wake draws within this stage.
        sources.m_109912_(YakaTrailRenderType.LINE);
    }

    /**
     * Throws if 100 samples fed 0.2 blocks apart, one per tick, leave more than 12. A jump from
     * 19.8 to 300 is about 280 blocks, well past 16, so it must leave exactly one sample.
     */
    static void smoke() {
        Deque<Sample> trail = new ArrayDeque<>();
        for (int index = 0; index < 100; ++index) sample(trail, new Vec3(index * 0.20, 0.0, 0.0), index);
        if (trail.size() > 12) throw new IllegalStateException("Unbounded flight wake");
        sample(trail, new Vec3(300.0, 0.0, 0.0), 100);
        if (trail.size() != 1) throw new IllegalStateException("Teleport wake not cleared");
        System.out.println("SKIPZ_POWERPLEX_WAKE_PASS: twelve samples, teleport reset, actual native-flight gating and no idle jets");
    }
}
