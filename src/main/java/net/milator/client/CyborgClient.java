/*
 * Draws client-side cyborg visuals for players: armour parts and deployable attachments on the
 * player model, first-person arm overlays, and short line effects in the world. Network handlers
 * feed per-player states and effects into static maps keyed by entity id. The per-tick handler
 * advances a shared clock, which all timing uses. Everything resets when the level object changes.
 * Render layers are installed on player renderers; the level-stage handler draws queued effects,
 * while the tick and input handlers restrict the local player and send a "cyborg sonic" command.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.CyborgNetwork;
import net.milator.CyborgService;
import net.milator.Dampening;
import net.milator.DeadmanGhost;
import net.milator.DeadmanService;
import net.milator.FlightVisualState;

/**
 * Handlers register on the client side only; all members are static, so the maps hold one shared
 * view of every tracked player.
 */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class CyborgClient {
    // mode bits: 1 cannon, 2 jet, 4 shield, 8 pod, 0x10 tool, 0x40 second arm, 0x80 grapple
    static final Map<Integer, CyborgNetwork.State> STATES = new HashMap<>();
    /**
     * Maps a player id to the clock value at which its current mode set was first seen; it drives
     * the unfold animation in deployed.
     */
    static final Map<Integer, Integer> DEPLOYED = new HashMap<>();
    /**
     * UPDATED records the clock of each player's latest state and is used to age out players no
     * longer found in the level. FX queues received effects with their arrival clock. world stores
     * the level object that prepare compares against.
     */
    static final Map<Integer, Integer> UPDATED = new HashMap<>();; static final List<Visual> FX = new ArrayList<>(); static Object world; static int clock;
    /**
     * Holds one model per stage 1 to 4, filled by layers; model() reads from it.
     */
    static final CyborgModel[] MODELS = new CyborgModel[4];
    record Visual(CyborgNetwork.Effect effect, int start) {}
    /**
     * Compares the client's current level reference with the stored one and clears all maps,
     * effects and the clock on any change, so ids from an old level never leak into a new one. It
     * runs at the start of each network handler and each tick.
     */
    static void prepare() { var minecraft = Minecraft.m_91087_(); if (world != minecraft.f_91073_) { STATES.clear(); UPDATED.clear(); DEPLOYED.clear(); FX.clear(); clock = 0; world = minecraft.f_91073_; } }
    /**
     * A stage below 1 removes the player from STATES and UPDATED but keeps DEPLOYED. Otherwise any
     * change in mode restarts the deploy timer, even when bits are only removed; for example,
     * going from mode 1 to mode 9 re-animates the cannon as well as the pod.
     */
    public static void state(CyborgNetwork.State value) { prepare(); if (value.stage() < 1) { STATES.remove(value.player()); UPDATED.remove(value.player()); } else { var previous = STATES.get(value.player()); if (previous == null || previous.mode() != value.mode()) DEPLOYED.put(value.player(), clock); STATES.put(value.player(), value); UPDATED.put(value.player(), clock); } }
    /**
     * Drops the oldest entry when more than 96 are queued, so once full the list holds 97 after
     * each add.
     */
    public static void effect(CyborgNetwork.Effect value) { prepare(); if (FX.size() > 96) FX.remove(0); FX.add(new Visual(value, clock)); }
    /**
     * Returns null for players with no active state, which every caller checks.
     */
    public static CyborgNetwork.State state(int player) { return STATES.get(player); }
    /**
     * Builds the four stage models before attaching a Frame layer to every player skin renderer,
     * since Frame's rendering reads them through model().
     */
    public static void layers(EntityRenderersEvent.AddLayers event) { for (var stage = 0; stage < 4; stage++) MODELS[stage] = new CyborgModel(stage + 1, false); for (var kind : event.getSkins()) if (event.getSkin(kind) instanceof PlayerRenderer renderer) renderer.m_115326_(new Frame(renderer)); }
    /**
     * Clamps stage-1 to 0..3, so stage 0 uses the first model and any stage above 4 uses the last.
     */
    static CyborgModel model(int stage) { return MODELS[Math.max(0, Math.min(3, stage - 1))]; }
    /**
     * Skips players without a state and players that fail m_20145_ or m_5833_. With the cannon bit
     * and an m_41619_ main-hand item, the main arm takes the head's two rotations with a quarter
     * turn (π/2) subtracted from the first and the third cleared, so it points where the head
     * looks. The second-arm bit aims the left-arm part the same way.
     */
    public static void pose(HumanoidModel<?> model, LivingEntity appearance) { var state = state(appearance.m_19879_()); if (state == null || state.stage() < 1 || !(appearance instanceof AbstractClientPlayer) || appearance.m_20145_() || appearance.m_5833_()) return; if ((state.mode() & 1) != 0 && ((AbstractClientPlayer) appearance).m_21205_().m_41619_()) { var active = ((AbstractClientPlayer) appearance).m_5737_() == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_; active.f_104203_ = model.f_102808_.f_104203_ - 1.5707964F; active.f_104204_ = model.f_102808_.f_104204_; active.f_104205_ = 0; } if ((state.mode() & 0x40) != 0) { model.f_102812_.f_104203_ = model.f_102808_.f_104203_ - 1.5707964F; model.f_102812_.f_104204_ = model.f_102808_.f_104204_; model.f_102812_.f_104205_ = 0; } }
    /**
     * Draws the named cyborg part inside its own pose entry, transformed by the vanilla part it
     * follows; glow swaps in the fixed packed light 0xF000F0 for the world light.
     */
    static void part(CyborgModel model, String name, ModelPart attachment, PoseStack pose, MultiBufferSource buffers, int light, boolean glow) { pose.m_85836_(); attachment.m_104299_(pose); model.part(name).m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(CyborgModel.TEXTURE)), glow ? 0xF000F0 : light, OverlayTexture.f_118083_); pose.m_85849_(); }
    /**
     * The fade value is (clock - deploy clock + partial) / 8, capped at 1. For example, 4.5 ticks
     * after deploying it is 0.5625, so the part is scaled to 0.825 of its height and shifted by
     * -0.0525.
     */
    static void deployed(CyborgModel model, String name, ModelPart attachment, PoseStack pose, MultiBufferSource buffers, int light, int player, float partial) { var alpha = Math.min(1, (clock - DEPLOYED.getOrDefault(player, clock) + partial) / 8); pose.m_85836_(); attachment.m_104299_(pose); pose.m_85841_(1, .6f + .4f * alpha, 1); pose.m_252880_(0, -.12f * (1 - alpha), 0); model.part(name).m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(CyborgModel.TEXTURE)), light, OverlayTexture.f_118083_); pose.m_85849_(); }
    /**
     * Skips players in the same cases as pose, plus possession and ghost states. Six base parts
     * follow the matching vanilla parts. The cannon goes on the main arm, with "cannon" used for
     * right-handers and "twin" for left-handers, and bit 0x40 puts the other one on the off arm.
     * Jets sit on both legs, and their thrust beams are drawn in leg space with a zero camera only
     * while flight is active and power is not blocked. The head line brightens for any rogue
     * value, and the body line pulses 0.30 ± 0.08 over about 52 ticks.
     */
    static final class Frame extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> { Frame(PlayerRenderer renderer) { super(renderer); } @Override public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partial, float age, float yaw, float pitch) { var state = state(player.m_19879_()); if (state == null || player.m_20145_() || player.m_5833_() || DeadmanService.possessing(player) || DeadmanGhost.active(player)) return; var model = model(state.stage()); var source = m_117386_(); for (var name : List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg")) part(model, name, switch (name) { case "head" -> source.f_102808_; case "body" -> source.f_102810_; case "right_arm" -> source.f_102811_; case "left_arm" -> source.f_102812_; case "right_leg" -> source.f_102813_; default -> source.f_102814_; }, pose, buffers, light, false); if ((state.mode() & 1) != 0) deployed(model, player.m_5737_() == HumanoidArm.RIGHT ? "cannon" : "twin", player.m_5737_() == HumanoidArm.RIGHT ? source.f_102811_ : source.f_102812_, pose, buffers, light, player.m_19879_(), partial); if ((state.mode() & 0x40) != 0) deployed(model, player.m_5737_() == HumanoidArm.RIGHT ? "twin" : "cannon", player.m_5737_() == HumanoidArm.RIGHT ? source.f_102812_ : source.f_102811_, pose, buffers, light, player.m_19879_(), partial); if ((state.mode() & 8) != 0) deployed(model, "pod", source.f_102810_, pose, buffers, light, player.m_19879_(), partial); if ((state.mode() & 0x10) != 0) part(model, "tool", source.f_102812_, pose, buffers, light, false); if ((state.mode() & 2) != 0) { part(model, "jet", source.f_102814_, pose, buffers, light, false); part(model, "jet", source.f_102813_, pose, buffers, light, false); var consumer = buffers.m_6299_(YakaTrailRenderType.LINE); if (FlightVisualState.active(player) && !Dampening.blocked(player, CyborgService.POWER)) for (var leg : List.of(source.f_102814_, source.f_102813_)) { pose.m_85836_(); leg.m_104299_(pose); draw("thrust", new Vec3(0, .77875, .23125), new Vec3(0, 1.60000, .23125), Vec3.f_82478_, pose, consumer, age + partial, .8f); pose.m_85849_(); } } pose.m_85836_(); source.f_102808_.m_104299_(pose); line(buffers.m_6299_(YakaTrailRenderType.LINE), pose, new Vec3(-.20, -.348, -.30), new Vec3(-.10, -.348, -.30), .018f, state.rogue() > 0 ? .95f : .60f); pose.m_85849_(); pose.m_85836_(); source.f_102810_.m_104299_(pose); line(buffers.m_6299_(YakaTrailRenderType.LINE), pose, new Vec3(-.025, .16, -.253), new Vec3(.025, .16, -.253), .026f, .30f + (float) Math.sin(age * .12) * .08f); pose.m_85849_(); } }
    /**
     * The left arm joins the frame at stage 2; before that it is drawn only as a left-handed
     * player's main arm, which carries the cannon. Cancelling hides the vanilla arm only when the
     * cannon covers the main arm; otherwise the cyborg arm is drawn over the vanilla one.
     */
    @SubscribeEvent public static void arm(RenderArmEvent event) { var state = state(event.getPlayer().m_19879_()); if (state == null || event.getPlayer().m_20145_() || DeadmanGhost.active(event.getPlayer())) return; var right = event.getArm() == HumanoidArm.RIGHT; if (!right && state.stage() < 2 && event.getArm() != event.getPlayer().m_5737_()) return; var model = model(state.stage()); var pose = event.getPoseStack(); pose.m_85836_(); pose.m_85837_(right ? -.3125 : .3125, .125, 0); model.part(right ? "right_arm" : "left_arm").m_104301_(pose, event.getMultiBufferSource().m_6299_(RenderType.m_110458_(CyborgModel.TEXTURE)), event.getPackedLight(), OverlayTexture.f_118083_); if ((state.mode() & 1) != 0 && event.getArm() == event.getPlayer().m_5737_()) { event.setCanceled(true); model.part(right ? "cannon" : "twin").m_104301_(pose, event.getMultiBufferSource().m_6299_(RenderType.m_110458_(CyborgModel.TEXTURE)), event.getPackedLight(), OverlayTexture.f_118083_); } if (!right && (state.mode() & 0x10) != 0) model.part("tool").m_104301_(pose, event.getMultiBufferSource().m_6299_(RenderType.m_110458_(CyborgModel.TEXTURE)), event.getPackedLight(), OverlayTexture.f_118083_); pose.m_85849_(); }
    /**
     * Runs once per tick at the END phase and stops while there is no level or player or while
     * m_91104_ holds. Effects expire after min(200, ticks). Unknown ids are kept for 200 ticks
     * after their last update. A rogue local player reports a key state to resist every tick.
     * Otherwise, holding key f_92096_ with the cannon bit, no open screen and an m_41619_ main
     * hand sends the command when clock is a multiple of 12.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) { if (event.phase != TickEvent.Phase.END) return; prepare(); var minecraft = Minecraft.m_91087_(); if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.m_91104_()) return; clock++; FX.removeIf(item -> clock - item.start > Math.min(200, item.effect.ticks())); STATES.keySet().removeIf(player -> minecraft.f_91073_.m_6815_(player) == null && clock - UPDATED.getOrDefault(player, clock) > 200); var state = state(minecraft.f_91074_.m_19879_()); if (state == null) return; if (state.rogue() > 0) CyborgNetwork.resist(minecraft.f_91066_.f_92090_.m_90857_()); else if ((state.mode() & 1) != 0 && minecraft.f_91080_ == null && minecraft.f_91074_.m_21205_().m_41619_() && minecraft.f_91066_.f_92096_.m_90857_() && clock % 12 == 0) minecraft.f_91074_.f_108617_.m_246623_("cyborg sonic"); }
    /**
     * Only rogue value 2 zeroes both movement axes and clears the flag f_108572_; rogue 1 leaves
     * movement alone.
     */
    @SubscribeEvent public static void input(MovementInputUpdateEvent event) { var state = state(event.getEntity().m_19879_()); if (state == null || state.rogue() != 2) return; event.getInput().f_108566_ = 0; event.getInput().f_108567_ = 0; event.getInput().f_108572_ = false; }
    /**
     * Cancels without a swing for rogue 2, or for an attack with the cannon bit and an m_41619_
     * main hand. The command goes out only when not rogue and no screen is open, so rogue 2 blocks
     * silently.
     */
    @SubscribeEvent public static void interaction(InputEvent.InteractionKeyMappingTriggered event) { var minecraft = Minecraft.m_91087_(); if (minecraft.f_91074_ == null) return; var state = state(minecraft.f_91074_.m_19879_()); if (state == null) return; if (state.rogue() == 2 || event.isAttack() && (state.mode() & 1) != 0 && minecraft.f_91074_.m_21205_().m_41619_()) { event.setCanceled(true); event.setSwingHand(false); if (state.rogue() == 0 && minecraft.f_91080_ == null) minecraft.f_91074_.f_108617_.m_246623_("cyborg sonic"); } }
    /**
     * Hides shield and grapple effects whose owner lacks the matching mode bit, and effects
     * starting beyond 16384 (128 squared) from the camera. The fade value (ticks - age) / 8 fades
     * the last 8 ticks: for ticks 20 and age 16 it is 0.5. Scan ends, grapple starts and shield or
     * overclock starts follow live entity positions. Missile age is rescaled to a 16-step flight
     * over the whole effect life; for ticks 32 and age 8, draw gets 4. The line batch is ended
     * after the loop.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event) { if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return; var minecraft = Minecraft.m_91087_(); if (minecraft.f_91073_ == null) return; var camera = event.getCamera().m_90583_(); var buffer = minecraft.m_91269_().m_110104_(); var consumer = buffer.m_6299_(YakaTrailRenderType.LINE); var pose = event.getPoseStack(); for (var item : FX) { var effect = item.effect; var state = state(effect.owner()); if (effect.kind().equals("shield") && (state == null || (state.mode() & 4) == 0) || effect.kind().equals("grapple") && (state == null || (state.mode() & 0x80) == 0) || effect.start().m_82557_(camera) > 16384) continue; var age = clock - item.start + event.getPartialTick(); var alpha = Math.min(1, (effect.ticks() - age) / 8); var start = effect.start(); var end = effect.end(); if (effect.kind().equals("scan")) { var target = minecraft.f_91073_.m_6815_(effect.target()); if (target == null) continue; end = target.m_20318_(event.getPartialTick()).m_82520_(0, 1, 0); } if (effect.kind().equals("grapple")) { var owner = minecraft.f_91073_.m_6815_(effect.owner()); if (owner != null) start = owner.m_20318_(event.getPartialTick()).m_82520_(0, 1.2, 0); } if (effect.kind().equals("shield") || effect.kind().equals("overclock")) { var owner = minecraft.f_91073_.m_6815_(effect.owner()); if (owner != null) start = owner.m_20318_(event.getPartialTick()); } draw(effect.kind(), start, end, camera, pose, consumer, effect.kind().equals("missile") ? age * 16 / Math.max(1, effect.ticks()) : age, Math.max(0, alpha)); } buffer.m_109912_(YakaTrailRenderType.LINE); }
    /**
     * Works in camera-relative coordinates. Sonic rings travel from start to end, ring i sitting
     * at min(1, (age+2i)/12) of the way with radius 0.14+0.045i, and fall back to the x axis when
     * the beam is near vertical. The grapple sags by 0.4·sin(πt) over 20 segments. The missile
     * arcs 3 high at mid-flight and trails 0.12 behind. Unlisted kinds draw two rings: emp grows
     * 0.42 per tick to 9, scatter 0.24 to 4, impact grows without limit, and others stay at 0.55.
     */
    static void draw(String kind, Vec3 start, Vec3 end, Vec3 camera, PoseStack pose, VertexConsumer consumer, float age, float alpha) { var relStart = start.m_82546_(camera); var relEnd = end.m_82546_(camera); if (kind.equals("sonic") || kind.equals("interface")) { line(consumer, pose, relStart, relEnd, kind.equals("sonic") ? .038f : .012f, alpha); if (kind.equals("sonic")) { var axis = relEnd.m_82546_(relStart).m_82541_(); var side = axis.m_82537_(new Vec3(0, 1, 0)); if (side.m_82556_() < .01) side = new Vec3(1, 0, 0); side = side.m_82541_(); var up = axis.m_82537_(side); for (var ring = 0; ring < 3; ring++) ring(consumer, pose, relStart.m_165921_(relEnd, Math.min(1, (age + ring * 2) / 12)), side, up, .14 + ring * .045, .016, alpha * .65f); } return; } if (kind.equals("grapple")) { for (var item = 0; item < 20; item++) { var first = item / 20.0; var second = (item + 1) / 20.0; var segmentStart = relStart.m_165921_(relEnd, first).m_82520_(0, -Math.sin(Math.PI * first) * .4, 0); var segmentEnd = relStart.m_165921_(relEnd, second).m_82520_(0, -Math.sin(Math.PI * second) * .4, 0); line(consumer, pose, segmentStart, segmentEnd, .013f, alpha); } return; } if (kind.equals("missile")) { var phase = Math.min(1, age / 16); var missile = relStart.m_165921_(relEnd, phase).m_82520_(0, Math.sin(phase * Math.PI) * 3, 0); line(consumer, pose, missile, missile.m_82520_(0, -.16, 0), .07f, alpha); line(consumer, pose, missile, relStart.m_165921_(relEnd, Math.max(0, phase - .12)).m_82520_(0, Math.sin(Math.max(0, phase - .12) * Math.PI) * 3, 0), .019f, alpha * .45f); return; } if (kind.equals("boom")) { for (var center : List.of(relStart, relEnd)) { ring(consumer, pose, center.m_82520_(0, 1, 0), new Vec3(1, 0, 0), new Vec3(0, 1, 0), .85, .065, alpha); ring(consumer, pose, center.m_82520_(0, 1, 0), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 1.06, .025, alpha * .6f); } return; } if (kind.equals("shield")) { for (var ring = 0; ring < 3; ring++) ring(consumer, pose, relStart.m_82520_(0, .25 + ring * .65, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1), .95, .022, alpha * .55f); for (var node = 0; node < 8; node++) { var ang = node * Math.PI / 4; var point = relStart.m_82520_(Math.cos(ang) * .95, .25, Math.sin(ang) * .95); line(consumer, pose, point, point.m_82520_(0, 1.3, 0), .016f, alpha * .25f); } return; } if (kind.equals("thrust")) { line(consumer, pose, relStart, relEnd, .045f, alpha); line(consumer, pose, relStart, relStart.m_165921_(relEnd, .55), .018f, alpha * .8f); return; } if (kind.equals("scan")) { for (var item = 0; item < 4; item++) { var x = item % 2 == 0 ? -.4 : .4; var y = item < 2 ? -.5 : .5; var point = relEnd.m_82520_(x, y, 0); line(consumer, pose, point, point.m_82520_(x > 0 ? -.16 : .16, 0, 0), .015f, alpha); line(consumer, pose, point, point.m_82520_(0, y > 0 ? -.16 : .16, 0), .015f, alpha); } return; } var radius = kind.equals("emp") ? Math.min(9, age * .42) : kind.equals("scatter") ? Math.min(4, age * .24) : kind.equals("impact") ? .15 + age * .045 : .55; for (var ring = 0; ring < 2; ring++) ring(consumer, pose, relStart.m_82520_(0, ring * .3, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1), radius + ring * .12, .025, alpha * (ring == 0 ? .8f : .35f)); }
    /**
     * Approximates a circle with 16 chords of π/8 each, placing points at center + axisA·cos·r +
     * axisB·sin·r; axisA and axisB pick the ring's plane.
     */
    static void ring(VertexConsumer consumer, PoseStack pose, Vec3 center, Vec3 axisA, Vec3 axisB, double radius, double width, float alpha) { for (var current = 0; current < 16; current++) { var first = Math.PI * current / 8; var second = Math.PI * (current + 1) / 8; line(consumer, pose, center.m_82549_(axisA.m_82490_(Math.cos(first) * radius)).m_82549_(axisB.m_82490_(Math.sin(first) * radius)), center.m_82549_(axisA.m_82490_(Math.cos(second) * radius)).m_82549_(axisB.m_82490_(Math.sin(second) * radius)), (float) width, alpha); } }
    /**
     * Skips segments shorter than 1e-4. Builds a square tube around the segment: side crosses the
     * axis with x when the axis is mostly vertical, otherwise with y, so the cross product never
     * vanishes. The four faces give 16 vertices in one fixed red tint with the given alpha.
     */
    static void line(VertexConsumer consumer, PoseStack pose, Vec3 from, Vec3 to, float width, float alpha) { var delta = to.m_82546_(from); if (delta.m_82556_() < 1.0E-8) return; var axis = delta.m_82541_(); var side = axis.m_82537_(Math.abs(axis.f_82480_) > .9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_().m_82490_(width); var up = axis.m_82537_(side); var offsets = new Vec3[]{side.m_82549_(up), side.m_82546_(up), side.m_82490_(-1).m_82546_(up), side.m_82490_(-1).m_82549_(up)}; for (var side0 = 0; side0 < 4; side0++) for (var corner : List.of(from.m_82549_(offsets[side0]), from.m_82549_(offsets[(side0 + 1) % 4]), to.m_82549_(offsets[(side0 + 1) % 4]), to.m_82549_(offsets[side0]))) consumer.m_252986_(pose.m_85850_().m_252922_(), (float) corner.f_82479_, (float) corner.f_82480_, (float) corner.f_82481_).m_85950_(.96f, .22f, .28f, alpha).m_5752_(); }
}
