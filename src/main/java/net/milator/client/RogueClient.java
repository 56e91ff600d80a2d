/*
 * Tracks, on the client, power transfers reported by RogueNetwork state packets, and draws them.
 * state() validates each packet and stores it in two UUID-keyed maps, stamped with a local tick
 * counter. tick() advances that counter only while the game is unpaused and expires entries.
 * prepare() resets the counter and both maps whenever the client level object changes. The query
 * methods (borrows, suppressed, unlocked) and the render hooks (arm pose, Cuffs layer,
 * first-person arm, world strands and HUD text) all read these same entries.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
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
import net.milator.RogueNetwork;
import net.milator.RogueService;
import net.threetag.palladium.power.SuperpowerUtil;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class RogueClient {
    /**
     * Latest packet for one owner, stamped with the clock value at arrival so remaining ticks can
     * be measured against later clock values.
     */
    record Seen(RogueNetwork.State state, int received) {}
    /**
     * Suppression of one power on a target; it applies while clock is below until.
     */
    record Lock(ResourceLocation power, int until) {}

    /**
     * Keyed by owner UUID; a newer packet from the same owner replaces the older one.
     */
    static final Map<UUID, Seen> seen = new HashMap<>();
    /**
     * Keyed by target UUID, so a second suppression on the same target replaces the first.
     */
    static final Map<UUID, Lock> locked = new HashMap<>();
    /**
     * Held only for an identity comparison with the current client level in prepare().
     */
    static Object world;
    /**
     * Client ticks counted while unpaused since the last level change; every expiry here is
     * measured in these ticks.
     */
    static int clock;
    static final ResourceLocation CUFF = new ResourceLocation("sbs", "textures/entity/rogue_cuffs.png");
    static final ResourceLocation HAIR = new ResourceLocation("sbs", "textures/entity/rogue_streak.png");
    static final ResourceLocation LIGHT = new ResourceLocation("sbs", "textures/entity/rogue_current.png");

    // Drops all cached state when the client level changes
    static void prepare() {
        var minecraft = Minecraft.m_91087_();
        // Reference comparison: any new level object, or null after leaving, resets clock to 0, so
        // stamps from the old level cannot outlive it.
        if (world != minecraft.f_91073_) {
            world = minecraft.f_91073_;
            clock = 0;
            seen.clear();
            locked.clear();
        }
    }

    /**
     * Applies one packet: it stores the owner's entry and updates the target's lock. The maps are
     * plain HashMaps shared with the tick and render handlers, so calls belong on the client
     * thread.
     */
    public static void state(RogueNetwork.State state) {
        prepare();
        // Ignore packets with out-of-range values
        if (state.remaining() < 0
                || state.remaining() > 2400
                || state.suppression() < 0
                || state.suppression() > 220
                || state.progress() < 0
                || state.progress() > 100) return;
        // An empty power string ends the exchange: the owner's entry and any lock on the target
        // are removed, whatever the other fields hold.
        if (state.power().isEmpty()) {
            seen.remove(state.owner());
            locked.remove(state.target());
            return;
        }
        // Stored before the power is parsed, so an unparseable id still keeps the entry for posing
        // and strands, while power() then returns null for it.
        seen.put(state.owner(), new Seen(state, clock));
        var power = ResourceLocation.m_135820_(state.power());
        // A positive suppression locks the target for that many ticks: suppression 100 at clock 40
        // gives until 140. A finished transfer with no suppression clears any earlier lock
        // instead.
        if (power != null && state.suppression() > 0) {
            locked.put(state.target(), new Lock(power, clock + state.suppression()));
        } else if (state.progress() == 100) {
            locked.remove(state.target());
        }
    }

    /**
     * Active only until remaining ticks have passed since arrival: remaining 200 received at clock
     * 50 is live up to clock 249 and null from 250. A remaining of 0 always yields null.
     */
    public static ResourceLocation power(UUID owner) {
        var state = seen.get(owner);
        return state == null || state.state.remaining() <= clock - state.received ? null : ResourceLocation.m_135820_(state.state.power());
    }

    /**
     * A missing or expired entry makes power() null, which never equals id.
     */
    public static boolean borrows(LivingEntity player, ResourceLocation id) {
        return id.equals(power(player.m_20148_()));
    }

    /**
     * The lock must be unexpired and name the same power; a lock on a different power does not
     * count.
     */
    public static boolean suppressed(LivingEntity player, ResourceLocation id) {
        var lock = locked.get(player.m_20148_());
        return lock != null && lock.until > clock && lock.power.equals(id);
    }

    /**
     * Needs an active borrow of id, the key in the packet's unlocked set, and
     * RogueService.safeMove accepting the pair; a missing entry short-circuits before the set is
     * read.
     */
    public static boolean unlocked(LivingEntity player, ResourceLocation id, String key) {
        var state = seen.get(player.m_20148_());
        return state != null && borrows(player, id) && state.state.unlocked().contains(key) && RogueService.safeMove(id, key);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Counting only the END phase advances clock once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        prepare();
        // While paused nothing advances, so borrowed powers and locks keep their time.
        if (!Minecraft.m_91087_().m_91104_()) clock++;
        // Entries not refreshed within 30 ticks are dropped, and one with positive remaining goes
        // once that many ticks have passed. Entries with remaining 0 rely on the 30-tick limit
        // alone.
        seen.values().removeIf(value -> clock - value.received > 30 || value.state.remaining() > 0 && clock - value.received >= value.state.remaining());
        // Uses the same test as suppressed, so an expired lock leaves the map on the tick it stops
        // applying.
        locked.values().removeIf(value -> value.until <= clock);
    }

    /**
     * Does nothing without an entry or once progress reaches 100, so the raised arm only shows
     * while a transfer runs.
     */
    public static void pose(PlayerModel<?> model, LivingEntity player) {
        var state = seen.get(player.m_20148_());
        if (state == null || state.state.progress() >= 100) return;
        // Raise the main arm towards the target while the transfer is in progress
        var blend = Math.min(1.0F, state.state.progress() / 24.0F);
        var arm = player.m_5737_() == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_;
        arm.f_104203_ = arm.f_104203_ * (1.0F - blend) - 1.05F * blend;
        // Yaw is zeroed, and roll is set to a small tilt mirrored for a left-handed player.
        arm.f_104204_ = 0.0F;
        arm.f_104205_ = player.m_5737_() == HumanoidArm.LEFT ? 0.12F : -0.12F;
        // Sleeves copy the arms afterwards so the outer skin layer follows the raised arm.
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103375_.m_104315_(model.f_102811_);
    }

    @SuppressWarnings("rawtypes")
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (var type : event.getSkins()) {
            @SuppressWarnings("unchecked")
            var renderer = (PlayerRenderer) event.getSkin(type);
            if (renderer != null) renderer.m_115326_(new Cuffs(renderer));
        }
    }

    @SuppressWarnings("rawtypes")
    static final class Cuffs extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        /**
         * Inflated by 0.035 so cuff cubes sit just outside the skin arms; the hair model grows by
         * 0.54 to enclose the head.
         */
        final PlayerModel<AbstractClientPlayer> wide = model(false, 0.035F);
        final PlayerModel<AbstractClientPlayer> slim = model(true, 0.035F);
        final PlayerModel<AbstractClientPlayer> hair = model(false, 0.54F);

        Cuffs(PlayerRenderer renderer) {
            super(renderer);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player,
                           float swing, float amount, float partial, float age, float yaw, float pitch) {
            // Skips invisible players, spectators, players without RogueService.POWER, and frames
            // rendered while DeadmanClient.ghostRendering is set.
            if (player.m_20145_() || player.m_5833_() || !SuperpowerUtil.hasSuperpower(player, RogueService.POWER) || DeadmanClient.ghostRendering) return;
            var state = seen.get(player.m_20148_());
            // Without an entry the glow is a faint 0.08. With one it pulses between 0.15 and 0.55
            // at 0.17 radians per tick, with the partial tick smoothing the pulse between ticks.
            var glow = state == null ? 0.08F : 0.35F + 0.2F * (float) Math.sin((clock + partial) * 0.17);
            // face is true only when the head slot is empty; without an entry the tint falls back
            // to 0x8be8a1.
            attire((PlayerModel) m_117386_(), player.m_108564_().equals("slim") ? slim : wide,
                    hair, pose, buffer, light, player.m_6844_(EquipmentSlot.HEAD).m_41619_(),
                    glow, state == null ? 0x8be8a1 : state.state.color());
        }
    }

    /**
     * Builds a player mesh with every cube grown by growth on a 64x64 texture and bakes it; slim
     * selects the narrow arms.
     */
    static PlayerModel<AbstractClientPlayer> model(boolean slim, float growth) {
        return new PlayerModel<>(LayerDefinition.m_171565_(PlayerModel.m_170825_(new CubeDeformation(growth), slim), 64, 64).m_171564_(), slim);
    }

    public static void attire(PlayerModel<?> source, PlayerModel<?> arms, PlayerModel<?> mask, PoseStack pose,
                              MultiBufferSource buffer, int light, boolean face, float glow, int color) {
        // Copies the source model's flags and its head and arm poses so the overlays follow the
        // player's current animation.
        arms.f_102610_ = mask.f_102610_ = source.f_102610_;
        arms.f_102817_ = mask.f_102817_ = source.f_102817_;
        arms.f_102609_ = mask.f_102609_ = source.f_102609_;
        arms.f_102808_.m_104315_(source.f_102808_);
        arms.f_102812_.m_104315_(source.f_102812_);
        arms.f_102811_.m_104315_(source.f_102811_);
        // Everything is hidden and then only the two arms are shown, so the cuff texture lands on
        // the arms alone.
        arms.m_8009_(false);
        arms.f_102811_.f_104207_ = arms.f_102812_.f_104207_ = true;
        arms.m_7695_(pose, buffer.m_6299_(RenderType.m_110458_(CUFF)), light, OverlayTexture.f_118083_, 1, 1, 1, 1);
        if (face) {
            mask.f_102808_.m_104315_(source.f_102808_);
            mask.m_8009_(false);
            mask.f_102808_.f_104207_ = true;
            mask.m_7695_(pose, buffer.m_6299_(RenderType.m_110458_(HAIR)), light, OverlayTexture.f_118083_, 1, 1, 1, 1);
        }
        // Second pass over the same arm-only model at full brightness (15728880 packs maximum
        // block and sky light), tinted from color. For example, 0x8be8a1 gives about 0.55, 0.91
        // and 0.63 with alpha glow; a glow of 0 or less skips the pass.
        if (glow > 0) arms.m_7695_(pose, buffer.m_6299_(RenderType.m_110473_(LIGHT)), 15_728_880, OverlayTexture.f_118083_,
                (color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F, glow);
    }

    @SubscribeEvent
    public static void arm(RenderArmEvent event) {
        if (!SuperpowerUtil.hasSuperpower(event.getPlayer(), RogueService.POWER) || event.getPlayer().m_20145_()) return;
        @SuppressWarnings({"unchecked", "rawtypes"})
        var renderer = (PlayerRenderer) Minecraft.m_91087_().m_91290_().m_114382_(event.getPlayer());
        var arm = model(event.getPlayer().m_108564_().equals("slim"), 0.035F);
        (event.getArm() == HumanoidArm.LEFT ? arm.f_102812_ : arm.f_102811_).m_104315_(event.getArm() == HumanoidArm.LEFT ? renderer.m_7200_().f_102812_ : renderer.m_7200_().f_102811_);
        (event.getArm() == HumanoidArm.LEFT ? arm.f_102812_ : arm.f_102811_).m_104306_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110458_(CUFF)), event.getPackedLight(), OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        var state = seen.get(event.getPlayer().m_20148_());
        if (state != null) (event.getArm() == HumanoidArm.LEFT ? arm.f_102812_ : arm.f_102811_).m_104306_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110473_(LIGHT)), 15_728_880,
                OverlayTexture.f_118083_, (state.state.color() >> 16 & 255) / 255F, (state.state.color() >> 8 & 255) / 255F, (state.state.color() & 255) / 255F, 0.55F);
    }

    /**
     * Approximate world position of one hand, offset 0.34 sideways by body yaw. Yaw 0 gives x
     * offset -0.34 for side 1 and +0.34 for side -1. The height is 1.03 above the feet, with a
     * 0.025 bob driven by tickCount.
     */
    static Vec3 hand(LivingEntity player, float partial, int side) {
        var angle = Math.toRadians(player.f_20883_);
        return player.m_20318_(partial).m_82520_(-Math.cos(angle) * side * 0.34, 1.03 + Math.sin((player.f_19797_ + partial) * 0.08) * 0.025, -Math.sin(angle) * side * 0.34);
    }

    @SubscribeEvent
    public static void world(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || seen.isEmpty()) return;
        var entities = new HashMap<UUID, LivingEntity>();
        // Renderable living entities are indexed by UUID so owner and target lookups are direct.
        for (var entity : minecraft.f_91073_.m_104735_()) if (entity instanceof LivingEntity living) entities.put(living.m_20148_(), living);
        var camera = event.getCamera().m_90583_();
        var buffers = minecraft.m_91269_().m_110104_();
        var lines = buffers.m_6299_(YakaTrailRenderType.LINE);
        for (var state : seen.entrySet()) {
            var owner = entities.get(state.getKey());
            var value = state.getValue();
            // Owners not rendered, or farther than 64 blocks (squared distance 4096), are skipped.
            if (owner == null || owner.m_20238_(camera) > 64 * 64) continue;
            var hand = hand(owner, event.getPartialTick(), owner.m_5737_() == HumanoidArm.LEFT ? -1 : 1);
            // During a transfer the strand runs from 62% of the target's box height to the owner's
            // main hand; a target that isn't rendered is skipped.
            if (value.state.progress() < 100) {
                var target = entities.get(value.state.target());
                if (target == null) continue;
                flow(event.getPoseStack(), lines, target.m_20318_(event.getPartialTick()).m_82520_(0, target.m_20206_() * 0.62, 0), hand, camera,
                        clock + event.getPartialTick(), value.state.progress() / 100F, value.state.color());
            } else for (int side : new int[]{-1, 1}) for (int branch = 0; branch < 2; branch++) {
                // Small sparks circling both hands once the power is borrowed
                var root = hand(owner, event.getPartialTick(), side);
                // Two branches half a turn apart orbit each hand at radius 0.11, moving 0.18
                // radians per tick.
                var angle = (clock + event.getPartialTick()) * 0.18 + branch * Math.PI;
                var start = root.m_82520_(Math.cos(angle) * 0.11, 0.03, Math.sin(angle) * 0.11);
                line(event.getPoseStack(), lines, start, start.m_82520_(0, 0.045, 0), camera, 0.012, 0.55F, value.state.color());
            }
        }
        // Flushes the line buffer here so the quads draw within this stage.
        buffers.m_109912_(YakaTrailRenderType.LINE);
    }

    public static void flow(PoseStack pose, VertexConsumer consumer, Vec3 target, Vec3 hand, Vec3 camera,
                            float age, float progress, int color) {
        // Two strands of 24 segments, each running from target to hand.
        for (int strand = 0; strand < 2; strand++) {
            var previous = target;
            for (int step = 1; step <= 24; step++) {
                var t = step / 24.0;
                var spiral = t * 11.0 - age * 0.22 + strand * Math.PI;
                // The offsets scale with sin(pi t), which is zero at both ends, so each strand
                // leaves the target and meets the hand exactly. It arcs up to 0.18 at the middle,
                // and the spiral phase shifts with age so the twist appears to travel.
                var point = target.m_165921_(hand, t).m_82520_(Math.cos(spiral) * Math.sin(Math.PI * t) * 0.10,
                        Math.sin(Math.PI * t) * 0.18 + Math.sin(spiral) * 0.05,
                        Math.sin(spiral) * Math.sin(Math.PI * t) * 0.10);
                // Alpha is 0.3 plus 0.6 times progress, capped at 0.8: progress 0.5 gives 0.6, and
                // the cap applies from about 0.83.
                line(pose, consumer, previous, point, camera, strand == 0 ? 0.012 : 0.006, Math.min(0.8F, 0.30F + progress * 0.6F), strand == 0 ? 0x8be8a1 : color);
                // Adds a spark every sixth point, shifting with age. At age 10 the offset is 6, so
                // sparks sit at steps 6, 12, 18 and 24, four per strand.
                if ((step + (int) (age * 0.6)) % 6 == 0) line(pose, consumer, point, point.m_82520_(0, 0.035, 0), camera, 0.021, 0.9F, 0xffdc8a);
                previous = point;
            }
        }
    }

    // Draws a camera-facing quad between two points
    static void line(PoseStack pose, VertexConsumer consumer, Vec3 from, Vec3 to, Vec3 camera, double radius, float alpha, int color) {
        // The cross product of the segment and the direction to the camera is perpendicular to
        // both, so the quad's width faces the viewer.
        var side = to.m_82546_(from).m_82537_(camera.m_82546_(from));
        // Near zero (a segment aimed at the camera, or of zero length) falls back to a fixed x
        // offset.
        side = side.m_82556_() < 1.0E-8 ? new Vec3(radius, 0, 0) : side.m_82541_().m_82490_(radius);
        for (var point : List.of(from.m_82549_(side), from.m_82546_(side), to.m_82546_(side), to.m_82549_(side))) {
            // Vertices become camera-relative before passing through the pose matrix.
            var local = point.m_82546_(camera);
            consumer.m_252986_(pose.m_85850_().m_252922_(), (float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_)
                    .m_85950_((color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F, alpha).m_5752_();
        }
    }

    @SubscribeEvent
    public static void gui(RenderGuiEvent.Post event) {
        var minecraft = Minecraft.m_91087_();
        // The HUD is hidden while any screen is open.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;
        var state = seen.get(minecraft.f_91074_.m_20148_());
        var graphics = event.getGuiGraphics();
        int width = minecraft.m_91268_().m_85445_(), height = minecraft.m_91268_().m_85446_();
        if (state != null) {
            // Below the crosshair a 70-pixel bar fills by integer share; progress 50 fills exactly
            // to the centre.
            if (state.state.progress() < 100) {
                graphics.m_280137_(minecraft.f_91062_, "Keep contact", width / 2, height / 2 + 25, 0xffbee7c7);
                graphics.m_280509_(width / 2 - 35, height / 2 + 37, width / 2 + 35, height / 2 + 39, 0x70364938);
                graphics.m_280509_(width / 2 - 35, height / 2 + 37, width / 2 - 35 + 70 * state.state.progress() / 100, height / 2 + 39, 0xffb3e8b4);
            } else {
                // Ticks left since arrival, truncated to seconds and floored at 0: remaining 2400
                // received at clock 100 shows 117s at clock 160.
                var seconds = Math.max(0, (state.state.remaining() - clock + state.received) / 20);
                graphics.m_280137_(minecraft.f_91062_, state.state.title() + "  /  "
                        + seconds + "s", width / 2, height - 64, 0xffd4ecd8);
            }
        }
        var lock = locked.get(minecraft.f_91074_.m_20148_());
        // Rounds the ticks left up to seconds: 21 ticks show 2s and 20 ticks show 1s. It is drawn
        // at the same height as the borrow title.
        if (lock != null && lock.until > clock) graphics.m_280137_(minecraft.f_91062_,
                "Power returning in " + (lock.until - clock + 19) / 20 + "s", width / 2, height - 64, 0xffb8c4b7);
    }
}
