/*
 * Keeps the most recent sight announced through sight() for each owner and ages it with a
 * client-tick counter. pose() uses the entry to bend an entity's main arm while the cast lasts,
 * and render() uses it to draw a reticle around the local player's target while the sight lasts.
 * Every entry point first calls prepare(), which wipes all entries and zeroes the counter whenever
 * the client's level object changes, so ages are never compared across worlds. The tick handler
 * drops an entry once it is more than 30 counted ticks old.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.BullseyeNetwork;

/** Client-side Bullseye sight state: the casting arm pose and the target reticle. Entries expire after 30 ticks. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class BullseyeClient {
    /**
     * born holds the clock value when the sight arrived, so elapsed ticks are always clock - born.
     */
    record Seen(BullseyeNetwork.Sight sight, int born) {}
    static final Map<UUID, Seen> VISIBLE = new HashMap<>();
    /**
     * Compared by identity only, so any different level instance, including null, triggers a
     * reset.
     */
    static Object world;
    static int clock;

    static void prepare() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (world != current) { world = current; clock = 0; VISIBLE.clear(); }
    }

    /**
     * A newer sight from the same owner replaces the old entry and restarts its age.
     */
    public static void sight(BullseyeNetwork.Sight sight) { prepare(); VISIBLE.put(sight.owner(), new Seen(sight, clock)); }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        prepare();
        // The clock holds still while this client check is true, so entries neither age nor expire
        // then.
        if (!Minecraft.m_91087_().m_91104_()) clock++;
        // With born 0 an entry survives through clock 30 and is removed at clock 31.
        VISIBLE.values().removeIf(seen -> clock - seen.born > 30);
    }

    /** Raises the main arm while the sight is being cast, easing back as the cast time runs out. */
    public static void pose(HumanoidModel<?> model, LivingEntity entity) {
        prepare();
        Seen seen = VISIBLE.get(entity.m_20148_());
        if (seen == null || entity.m_5803_() || entity.m_20159_() || entity.m_5833_()) return;
        // Remaining cast ticks: a cast of 10 received 4 ticks ago gives age 6.
        float age = seen.sight.cast() - (clock - seen.born);
        if (age <= 0f) return;
        ModelPart arm = entity.m_5737_() == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        // side mirrors the second and third arm values so a left-handed entity lifts its left arm
        // symmetrically.
        float side = entity.m_5737_() == HumanoidArm.RIGHT ? -1f : 1f;
        // Progress stays 0 while 8 or more ticks remain, then climbs to 1. Age 6 gives 0.25, so
        // the first field becomes -1.7 + 0.1625 = -1.5375 and the third becomes side * (0.30 +
        // sin(0.25π) * 0.40), about side * 0.583.
        float progress = 1f - Math.min(1f, age / 8f);
        arm.f_104203_ = -1.7f + progress * 0.65f;
        arm.f_104204_ = side * (0.30f - progress * 0.20f);
        arm.f_104205_ = side * (0.30f + (float) Math.sin(progress * Math.PI) * 0.40f);
        // Runs after the arm values are set so the two extra player-model parts pick up the final
        // right and left arm poses.
        if (model instanceof PlayerModel<?> player) { player.f_103375_.m_104315_(player.f_102811_); player.f_103374_.m_104315_(player.f_102812_); }
    }

    /** Draws two rings, four spokes and a center tick in the plane facing the camera. */
    public static void reticle(PoseStack pose, VertexConsumer lines, Vec3 center, Vec3 camera, double radius, float alpha, float age) {
        // normal points from the target toward the camera, and its cross product with world up
        // gives a horizontal right axis.
        Vec3 normal = camera.m_82546_(center).m_82541_(), up = normal.m_82537_(new Vec3(0, 1, 0));
        // When the camera is straight above or below the target that cross product is near zero,
        // so world x is used instead.
        Vec3 right = up.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : up.m_82541_();
        Vec3 top = right.m_82537_(normal).m_82541_();
        for (int ring = 0; ring < 2; ring++) for (int i = 0; i < 48; i++) {
            // Forty-eight steps of π/24 cover a full circle for each ring, and the inner ring uses
            // 57% of the radius.
            double a0 = Math.PI * i / 24, a1 = Math.PI * (i + 1) / 24, r = radius * (ring == 0 ? 1.0 : 0.57);
            Vec3 p0 = center.m_82549_(right.m_82490_(Math.cos(a0) * r)).m_82549_(top.m_82490_(Math.sin(a0) * r));
            Vec3 p1 = center.m_82549_(right.m_82490_(Math.cos(a1) * r)).m_82549_(top.m_82490_(Math.sin(a1) * r));
            ShowtimeClient.line(pose, lines, p0, p1, camera, 0.007, alpha, ring == 0 ? 0x00E9E9EE : 0x00CF3547);
        }
        // Spokes sit at 0, 90, 180 and 270 degrees and run from 0.85 to 1.22 of the radius, so
        // they cross the outer ring.
        for (int spoke = 0; spoke < 4; spoke++) {
            double angle = Math.PI * spoke / 2;
            Vec3 direction = right.m_82490_(Math.cos(angle)).m_82549_(top.m_82490_(Math.sin(angle)));
            ShowtimeClient.line(pose, lines, center.m_82549_(direction.m_82490_(radius * .85)), center.m_82549_(direction.m_82490_(radius * 1.22)), camera, 0.012, alpha, 0x00F8F5ED);
        }
        // A short bar 0.048 long along the right axis marks the exact center.
        ShowtimeClient.line(pose, lines, center.m_82549_(right.m_82490_(-0.024)), center.m_82549_(right.m_82490_(0.024)), camera, 0.014, alpha, 0x00CF3547);
    }

    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        prepare();
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91073_ == null) return;
        Seen seen = VISIBLE.get(client.f_91074_.m_20148_());
        // Only the local player's own sight is drawn, and only while elapsed ticks are below its
        // ticks value.
        if (seen == null || seen.sight.ticks() <= clock - seen.born) return;
        Entity target = client.f_91073_.m_6815_(seen.sight.target());
        if (target == null || !target.m_6084_()) return;

        Vec3 camera = event.getCamera().m_90583_();
        // Aims at 65% of the target's height at its position interpolated by partial tick.
        Vec3 center = target.m_20318_(event.getPartialTick()).m_82520_(0, target.m_20206_() * 0.65, 0);
        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        // Radius is 0.55 times the target dimension read here, clamped to 0.24..0.48, so a value
        // of 0.6 gives 0.33.
        reticle(event.getPoseStack(), buffers.m_6299_(YakaTrailRenderType.LINE), center, camera,
                Math.min(0.48, Math.max(0.24, target.m_20205_() * 0.55)), 0.8f, clock + event.getPartialTick());
        // The line buffer is ended right after drawing, so the reticle is submitted during this
        // stage.
        buffers.m_109912_(YakaTrailRenderType.LINE);
    }
}
