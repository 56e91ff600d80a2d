/*
 * Renders a power's client-side visuals: arm poses, outfit and scar layers, first-person arms and
 * world effects. Network handlers feed per-player state tags and timed effects into static maps
 * stamped with a tick clock, and the client tick handler expires them and steps each player's four
 * pose channels toward targets read from the tags. Model hooks, the player layer, the arm event
 * and the level-stage renderer then read those maps. prepare() runs first in most entry points,
 * wiping all shared state whenever the client level object changes.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.Dampening;
import net.milator.DoomBot;
import net.milator.DoomEquipment;
import net.milator.DoomNetwork;
import net.milator.DoomService;
import net.milator.FlightVisualState;
import net.threetag.palladium.power.SuperpowerUtil;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class DoomClient {
	public static final ResourceLocation ARMOUR = new ResourceLocation("sbs", "textures/entity/doom_regalia.png");
	public static final ResourceLocation GLOW = new ResourceLocation("sbs", "textures/entity/doom_glow.png");
	/**
	 * born is the clock value when the tag arrived; tick() drops the entry once clock - born
	 * exceeds 40.
	 */
	record Seen(CompoundTag state, int born) {}
	/**
	 * born is compared with fx.ticks() to expire the effect and to derive its age when drawn.
	 */
	record Effect(DoomNetwork.Fx fx, int born) {}
	static final Map<UUID, Seen> states = new HashMap<>();
	// per player: previous and current value of each of the four pose channels
	static final Map<UUID, float[]> blends = new HashMap<>();
	static final ArrayDeque<Effect> effects = new ArrayDeque<>();
	/**
	 * Counts client ticks since the last level change and stamps every Seen and Effect.
	 */
	static int clock;
	/**
	 * Holds the last seen level by identity only, so prepare() can tell when it changes.
	 */
	static Object world;
	static PlayerModel<?> scarWide;
	static PlayerModel<?> scarSlim;

	/**
	 * Compares by reference, so joining a new level or leaving (level becomes null) clears all
	 * states, blends and effects and restarts the clock at 0.
	 */
	static void prepare() {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (world != level) {
			world = level;
			states.clear();
			blends.clear();
			effects.clear();
			clock = 0;
		}
	}

	/**
	 * A packet with null data leaves any existing entry in place; it then expires after 40 ticks
	 * unless refreshed.
	 */
	public static void state(DoomNetwork.State packet) {
		prepare();
		if (packet.data() != null)
			states.put(packet.owner(), new Seen(packet.data(), clock));
	}

	public static void effect(DoomNetwork.Fx fx) {
		// Keeps at most 160 queued effects by discarding the oldest before appending.
		prepare();
		while (effects.size() >= 160)
			effects.removeFirst();
		effects.addLast(new Effect(fx, clock));
	}

	/**
	 * Unlike scarred(), this also returns false when Dampening blocks the power, so poses and
	 * world effects stop while the scars remain.
	 */
	public static boolean active(LivingEntity living) {
		return living != null && !living.m_20145_() && !living.m_5833_() && !DeadmanClient.ghostRendering
				&& SuperpowerUtil.hasSuperpower(living, DoomService.POWER) && !Dampening.blocked(living, DoomService.POWER);
	}

	/**
	 * Players with no received state get a new empty tag, so every key read from it yields its
	 * default.
	 */
	static CompoundTag state(LivingEntity living) {
		Seen seen = states.get(living.m_20148_());
		return seen == null ? new CompoundTag() : seen.state;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		prepare();
		// clock only advances while m_91104_() is false, so state and effect ages freeze during
		// those ticks.
		if (!Minecraft.m_91087_().m_91104_())
			clock++;
		effects.removeIf(item -> clock - item.born >= item.fx.ticks());
		// With born at 10, the entry survives through clock 50 and is removed at clock 51.
		states.values().removeIf(item -> clock - item.born > 40);
		// Drops blend arrays for players whose state has just expired, keeping blends a subset of
		// states.
		blends.keySet().retainAll(states.keySet());
		for (var entry : states.entrySet()) {
			CompoundTag state = entry.getValue().state;
			boolean sunward = state.m_128451_("suns") > 0;
			boolean sealing = state.m_128471_("channel");
			boolean casting = state.m_128471_("casting");
			// Channels are 0: first arm, 1: second arm, 2: sun pose, 3: sealing. && binds tighter
			// than ||, so sunward gives {1,0,1,0}, sealing {1,1,0,1}, casting with sorcery
			// {1,0,0,0} and casting without it {0,1,0,0}.
			float[] target = {
					sunward || sealing || casting && state.m_128471_("sorcery") ? 1 : 0,
					sealing || casting && !state.m_128471_("sorcery") ? 1 : 0,
					sunward ? 1 : 0,
					sealing ? 1 : 0
			};
			// New players start with all eight slots at 0, so every channel starts from rest.
			float[] current = blends.computeIfAbsent(entry.getKey(), id -> new float[8]);
			for (int i = 0; i < 4; i++) {
				// The old current value becomes the previous one before the step, so blend() can
				// use both with the partial tick.
				current[i * 2] = current[i * 2 + 1];
				// The step toward the target goes through Mth.m_14036_ with -0.14 and 0.35, so
				// rising and falling use different limits.
				current[i * 2 + 1] += Mth.m_14036_(target[i] - current[i * 2 + 1], -0.14f, 0.35f);
			}
		}
	}

	/**
	 * Returns 0 for a player without a blend array, so callers need no null check.
	 */
	static float blend(float[] values, int index) {
		return values == null ? 0 : Mth.m_14179_(Minecraft.m_91087_().m_91296_(), values[index * 2], values[index * 2 + 1]);
	}

	/**
	 * One value for hand effects: the larger of the two arm channels.
	 */
	static float handBlend(UUID id) {
		float[] values = blends.get(id);
		return Math.max(blend(values, 0), blend(values, 1));
	}

	/**
	 * visibility() runs before the active check so inactive players still get the part-hiding
	 * rules, and again after the arm rotations are set.
	 */
	public static void pose(HumanoidModel<?> model, LivingEntity living) {
		if (model instanceof PlayerModel<?> player)
			visibility(player, living);
		if (!active(living))
			return;
		float[] values = blends.get(living.m_20148_());
		float left = blend(values, 0);
		float right = blend(values, 1);
		float devotion = blend(values, 2);
		float channel = blend(values, 3);
		// Follows the entity's m_146909_ value, so the raised arm tracks where the player looks.
		float raised = -1.45f + living.m_146909_() * 0.017453292f;
		// Channel 3 and channel 2 nest: the sealing pose uses the fixed -0.95, the sun pose a slow
		// sine sway around -1.12, and otherwise the pitch-based raised value.
		float offering = Mth.m_14179_(channel, Mth.m_14179_(devotion, raised, -1.12f + (float) Math.sin(living.f_19797_ * 0.09) * 0.025f), -0.95f);
		// Channel 0 drives f_102812_, the part arm() uses for the left arm; channel 1 drives
		// f_102811_ below.
		model.f_102812_.f_104203_ = Mth.m_14179_(left, model.f_102812_.f_104203_, offering);
		model.f_102812_.f_104205_ = Mth.m_14179_(left, model.f_102812_.f_104205_, devotion * 0.38f + channel * 0.12f);
		model.f_102812_.f_104204_ = Mth.m_14179_(left, model.f_102812_.f_104204_, devotion * 0.12f);
		model.f_102811_.f_104203_ = Mth.m_14179_(right, model.f_102811_.f_104203_, Mth.m_14179_(channel, raised, -0.95f));
		model.f_102811_.f_104205_ = Mth.m_14179_(right, model.f_102811_.f_104205_, -channel * 0.12f);
		model.f_102811_.f_104204_ = Mth.m_14179_(right, model.f_102811_.f_104204_, 0f);
		if (model instanceof PlayerModel<?> player)
			visibility(player, living);
	}

	/**
	 * Same checks as active() except the Dampening test, so scars show even while the power is
	 * blocked.
	 */
	public static boolean scarred(LivingEntity living) {
		return living != null && !living.m_20145_() && !living.m_5833_() && !DeadmanClient.ghostRendering
				&& SuperpowerUtil.hasSuperpower(living, DoomService.POWER);
	}

	/**
	 * Armour hides every part via m_8009_(false) and then restores the head and the hat's previous
	 * visibility; scars, a hood or a mask then force the hat off.
	 */
	static void visibility(PlayerModel<?> model, LivingEntity living) {
		if (living == null)
			return;
		if (DoomEquipment.armoured(living)) {
			boolean hat = model.f_102809_.f_104207_;
			model.m_8009_(false);
			model.f_102808_.f_104207_ = true;
			model.f_102809_.f_104207_ = hat;
		}
		if (scarred(living) || DoomEquipment.hooded(living) || DoomEquipment.masked(living))
			model.f_102809_.f_104207_ = false;
	}

	/**
	 * Armour hides every vanilla armour piece except the helmet, and a hood hides only the helmet.
	 */
	public static void hideArmor(LivingEntity living, HumanoidModel<?> model, EquipmentSlot slot) {
		if (living != null && (DoomEquipment.armoured(living) && slot != EquipmentSlot.HEAD
				|| DoomEquipment.hooded(living) && slot == EquipmentSlot.HEAD))
			model.m_8009_(false);
	}

	/**
	 * Player layer that draws scars for any scarred player, then the outfit rig when armour, hood
	 * or mask is worn; separate wide and slim rigs are kept per layer.
	 */
	static final class Regalia extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
		final DoomRig wide = new DoomRig(false);
		final DoomRig slim = new DoomRig(true);
		/**
		 * Separate scar models per layer so they never share part state with the ones used by
		 * scarArm().
		 */
		final PlayerModel<?> scarsWide = RogueClient.model(false, 0.04f);
		final PlayerModel<?> scarsSlim = RogueClient.model(true, 0.04f);

		Regalia(PlayerRenderer renderer) {
			super(renderer);
		}

		@Override
		public void m_6494_(PoseStack stack, MultiBufferSource source, int light, AbstractClientPlayer player, float swing, float amount,
				float partial, float age, float yaw, float pitch) {
			if (player.m_5833_() || player.m_20145_() || DeadmanClient.ghostRendering)
				return;
			boolean armoured = DoomEquipment.armoured(player);
			boolean hooded = DoomEquipment.hooded(player);
			boolean masked = DoomEquipment.masked(player);
			if (scarred(player))
				DoomClient.scars(m_117386_(), player.m_108564_().equals("slim") ? scarsSlim : scarsWide, stack, source, light, armoured);
			if (!armoured && !hooded && !masked)
				return;
			DoomClient.state(player);
			// The m_165924_() value is scaled by 3 and capped at 1.4: 0.2 gives 0.6, while 0.5 or
			// more gives 1.4.
			float displacement = (float) Math.min(1.4d, player.m_20184_().m_165924_() * 3d);
			boolean flying = FlightVisualState.active(player);
			DoomClient.outfit(m_117386_(), player.m_108564_().equals("slim") ? slim : wide, stack, source, light, age, displacement, flying,
					handBlend(player.m_20148_()), armoured, hooded, masked);
		}
	}

	/**
	 * Copies the parent pose into the rig, selects which pieces show, draws them with the armour
	 * texture at world light, and adds the glow pass at 0xF000F0 with 0.8 alpha only when
	 * armoured.
	 */
	public static void outfit(PlayerModel<?> parent, DoomRig rig, PoseStack stack, MultiBufferSource source, int light, float age, float displacement,
			boolean flying, float hand, boolean armoured, boolean hooded, boolean masked) {
		rig.copy(parent, age, displacement, flying, hand);
		rig.select(armoured, hooded, masked);
		rig.m_7695_(stack, source.m_6299_(RenderType.m_110458_(ARMOUR)), light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
		if (armoured)
			rig.m_7695_(stack, source.m_6299_(RenderType.m_110488_(GLOW)), 0xF000F0, OverlayTexture.f_118083_, 1f, 1f, 1f, 0.8f);
	}

	/**
	 * Unlike outfit(), makes no piece selection and always draws the glow pass.
	 */
	public static void attire(PlayerModel<?> parent, DoomRig rig, PoseStack stack, MultiBufferSource source, int light, float age, float displacement,
			boolean flying, float hand) {
		rig.copy(parent, age, displacement, flying, hand);
		rig.m_7695_(stack, source.m_6299_(RenderType.m_110458_(ARMOUR)), light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
		rig.m_7695_(stack, source.m_6299_(RenderType.m_110488_(GLOW)), 0xF000F0, OverlayTexture.f_118083_, 1f, 1f, 1f, 0.8f);
	}

	/**
	 * Registers one Regalia layer on every skin's player renderer that the event returns.
	 */
	public static void layers(EntityRenderersEvent.AddLayers event) {
		for (String skin : event.getSkins()) {
			PlayerRenderer renderer = event.getSkin(skin);
			if (renderer != null)
				renderer.m_115326_(new Regalia(renderer));
		}
	}

	/**
	 * Created lazily on the first armoured arm render and reused afterward.
	 */
	static DoomRig armWide, armSlim;

	@SubscribeEvent
	public static void arm(RenderArmEvent event) {
		if (event.getPlayer().m_20145_() || DeadmanClient.ghostRendering)
			return;
		if (!DoomEquipment.armoured(event.getPlayer())) {
			if (scarred(event.getPlayer()))
				scarArm(event);
			return;
		}
		PlayerRenderer renderer = (PlayerRenderer) Minecraft.m_91087_().m_91290_().m_114382_(event.getPlayer());
		if (armWide == null) {
			armWide = new DoomRig(false);
			armSlim = new DoomRig(true);
		}
		DoomRig rig = event.getPlayer().m_108564_().equals("slim") ? armSlim : armWide;
		float hand = handBlend(event.getPlayer().m_20148_());
		// clock stands in for the age argument and movement is 0, so the first-person arm is not
		// driven by movement.
		rig.copy(renderer.m_7200_(), DoomClient.clock, 0f, false, hand);
		ModelPart part = event.getArm() == HumanoidArm.LEFT ? rig.f_102812_ : rig.f_102811_;
		// Small outward tilt scaled by the hand blend, mirrored in sign between the left and right
		// arms.
		part.f_104203_ = 0.06f * hand;
		part.f_104204_ = 0f;
		part.f_104205_ = event.getArm() == HumanoidArm.LEFT ? 0.035f * hand : -0.035f * hand;
		part.f_104207_ = true;
		part.m_104301_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110458_(ARMOUR)), event.getPackedLight(), OverlayTexture.f_118083_);
		part.m_104301_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110488_(GLOW)), 0xF000F0, OverlayTexture.f_118083_);
		// Cancelling stops Forge's default arm render so only the custom arm appears.
		event.setCanceled(true);
	}

	public static final ResourceLocation SCARS = new ResourceLocation("sbs", "textures/entity/doom_scars.png");

	/**
	 * Mirrors the source model's head and arm parts plus the two flag fields onto the slightly
	 * inflated scar model; the arms stay hidden when armoured so the armour covers them.
	 */
	public static void scars(PlayerModel<?> source, PlayerModel<?> target, PoseStack stack, MultiBufferSource buffers, int light, boolean armoured) {
		target.f_102817_ = source.f_102817_;
		target.f_102610_ = source.f_102610_;
		target.m_8009_(false);
		target.f_102808_.m_104315_(source.f_102808_);
		target.f_102812_.m_104315_(source.f_102812_);
		target.f_102811_.m_104315_(source.f_102811_);
		target.f_102808_.f_104207_ = true;
		target.f_102812_.f_104207_ = target.f_102811_.f_104207_ = !armoured;
		target.m_7695_(stack, buffers.m_6299_(RenderType.m_110458_(SCARS)), light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
	}

	/**
	 * Draws the player's own skin arm and then the scar arm over it, with both rotations zeroed so
	 * they line up.
	 */
	static void scarArm(RenderArmEvent event) {
		PlayerRenderer renderer = (PlayerRenderer) Minecraft.m_91087_().m_91290_().m_114382_(event.getPlayer());
		PlayerModel<?> base = renderer.m_7200_();
		if (scarWide == null) {
			scarWide = RogueClient.model(false, 0.04f);
			scarSlim = RogueClient.model(true, 0.04f);
		}
		PlayerModel<?> scar = event.getPlayer().m_108564_().equals("slim") ? scarSlim : scarWide;
		ModelPart source = event.getArm() == HumanoidArm.LEFT ? base.f_102812_ : base.f_102811_;
		ModelPart target = event.getArm() == HumanoidArm.LEFT ? scar.f_102812_ : scar.f_102811_;
		// Zeroing the source arm first means target copies a neutral arm with no rotation.
		source.f_104205_ = source.f_104204_ = source.f_104203_ = 0f;
		target.m_104315_(source);
		target.f_104207_ = source.f_104207_ = true;
		source.m_104301_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110458_(event.getPlayer().m_108560_())),
				event.getPackedLight(), OverlayTexture.f_118083_);
		target.m_104301_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110458_(SCARS)), event.getPackedLight(), OverlayTexture.f_118083_);
		event.setCanceled(true);
	}

	static void line(PoseStack stack, VertexConsumer consumer, Vec3 a, Vec3 b, Vec3 normal, double width, float alpha, int color) {
		ScarletClient.line(stack, consumer, a, b, normal, width, alpha, color);
	}

	public static void forcefield(PoseStack stack, VertexConsumer consumer, Vec3 center, Vec3 camera, float age, float factor) {
		DoomEffects.shield(stack, consumer, center, camera, age, factor);
	}

	public static void geometry(PoseStack stack, VertexConsumer consumer, DoomNetwork.Fx fx, Vec3 camera, float age) {
		DoomEffects.geometry(stack, consumer, fx, camera, age);
	}

	/**
	 * Hand point: from m_20299_, 0.28 down, 0.32 sideways (sign flipped when mirrored) and 0.55
	 * along the look vector. side falls back to (-1,0,0) when its m_82556_ value is below 1.0E-8,
	 * as when look lines up with the up vector.
	 */
	static Vec3 palm(Player player, float partial, boolean mirrored) {
		Vec3 look = player.m_20252_(partial);
		Vec3 side = look.m_82537_(new Vec3(0, 1, 0));
		if (side.m_82556_() < 1.0E-8)
			side = new Vec3(-1, 0, 0);
		return player.m_20299_(partial).m_82520_(0, -0.28, 0).m_82549_(side.m_82541_().m_82490_(mirrored ? -0.32 : 0.32)).m_82549_(look.m_82490_(0.55));
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
			return;
		prepare();
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null)
			return;
		Vec3 camera = event.getCamera().m_90583_();
		MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
		VertexConsumer consumer = buffers.m_6299_(YakaTrailRenderType.LINE);
		PoseStack stack = event.getPoseStack();
		float partial = event.getPartialTick();
		for (Effect effect : effects) {
			// Effects more than 96 blocks away are skipped; age is whole ticks since arrival plus
			// the partial tick.
			if (effect.fx.from().m_82557_(camera) < 96d * 96d)
				geometry(stack, consumer, effect.fx, camera, clock - effect.born + partial);
		}

		for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
			Seen seen = states.get(player.m_20148_());
			// Needs both a received state and an active power; a dampened player keeps a state but
			// draws nothing.
			if (seen == null || !active(player))
				continue;
			CompoundTag state = seen.state;
			Vec3 feet = player.m_20318_(partial);
			Vec3 center = feet.m_82520_(0, 1, 0);
			if (center.m_82557_(camera) > 64d * 64d)
				continue;
			float age = player.f_19797_ + partial;
			if (state.m_128471_("aegis"))
				forcefield(stack, consumer, center, camera, age, 1f);
			if (state.m_128471_("siphon")) {
				DoomEffects.seal(stack, consumer, center, player.m_20252_(partial), camera, 0.72, age, 0.34f);
				// Four gems spaced a quarter turn apart orbit at radius 0.78 while bobbing
				// vertically at a slower rate.
				for (int i = 0; i < 4; i++) {
					double angle = age * 0.05 + i * Math.PI / 2;
					DoomEffects.gem(stack, consumer, center.m_82520_(Math.cos(angle) * 0.78, Math.sin(angle * 0.7) * 0.45, Math.sin(angle) * 0.78),
							camera, 0.045, age, 0.55f, 0xF0CF76);
				}
			}
			if (state.m_128451_("suns") > 0) {
				// Opening ramps over 16 ticks from the server's sun_age plus ticks since the
				// packet: sun_age 4 and 4 ticks since give 0.5. It is then scaled by 0.9, or by
				// 0.45 when sun_blocked.
				float opening = Math.min(1f, (state.m_128451_("sun_age") + clock - seen.born + partial) / 16f);
				DoomEffects.constellation(stack, consumer, feet, player.m_146908_(), camera, state.m_128451_("sun_mask"), age,
						opening * (state.m_128471_("sun_blocked") ? 0.45f : 0.9f));
				DoomEffects.seal(stack, consumer, palm(player, partial, true), player.m_20252_(partial), camera, 0.22, age, 0.65f);
			}
			// Sorcery casting while suns are out is skipped because the suns branch already draws
			// a seal at the same mirrored palm.
			if (state.m_128471_("casting") && (!state.m_128471_("sorcery") || state.m_128451_("suns") == 0)) {
				Vec3 palmSign = palm(player, partial, state.m_128471_("sorcery"));
				if (state.m_128471_("sorcery"))
					DoomEffects.seal(stack, consumer, palmSign, player.m_20252_(partial), camera, 0.19, age, 0.5f);
				else DoomEffects.circle(stack, consumer, palmSign, player.m_20252_(partial), camera, 0.12, age * 0.1, 0.5f, 0x59D99B, 12);
			}
			if (state.m_128471_("channel"))
				DoomEffects.repair(stack, consumer, feet, camera, age, state.m_128451_("repair_progress") / 100f);
			if (state.m_128441_("anchor_x")) {
				Vec3 anchor = new Vec3(state.m_128459_("anchor_x"), state.m_128459_("anchor_y"), state.m_128459_("anchor_z"));
				if (anchor.m_82557_(camera) < 64d * 64d)
					DoomEffects.seal(stack, consumer, anchor.m_82520_(0, 0.035, 0), new Vec3(0, 1, 0), camera, 0.65, -age, 0.4f);
			}
			// The entity is looked up before the id check; a negative mark_entity id draws no
			// marker.
			Entity marked = minecraft.f_91073_.m_6815_(state.m_128451_("mark_entity"));
			if (state.m_128451_("mark_entity") >= 0 && marked instanceof LivingEntity living && living.m_6084_()) {
				Vec3 mark = living.m_20318_(partial).m_82520_(0, living.m_20206_() + 0.35, 0);
				DoomEffects.diamond(stack, consumer, mark, DoomEffects.tangent(DoomEffects.normal(camera.m_82546_(mark))), new Vec3(0, 1, 0), camera, 0.16, 0.7f, 0xF0CF76);
			}
		}
		// Called once after all drawing into the LINE consumer.
		buffers.m_109912_(YakaTrailRenderType.LINE);
	}

	/**
	 * Renders the bot with a wide DoomRig and the armour texture, plus an always-on glow layer at
	 * 0xF000F0 light and 0.7 alpha.
	 */
	public static final class BotRenderer extends MobRenderer<DoomBot, DoomRig> {
		public BotRenderer(EntityRendererProvider.Context context) {
			super(context, new DoomRig(false), 0.4f);
			m_115326_(new RenderLayer<>(this) {
				@Override
				public void m_6494_(PoseStack stack, MultiBufferSource source, int light, DoomBot bot, float swing, float amount, float partial, float age, float yaw, float pitch) {
					m_117386_().m_7695_(stack, source.m_6299_(RenderType.m_110488_(GLOW)), 0xF000F0, OverlayTexture.f_118083_, 1, 1, 1, 0.7f);
				}
			});
		}

		@Override
		public ResourceLocation m_5478_(DoomBot bot) {
			return ARMOUR;
		}

		@Override
		protected void m_7546_(DoomBot bot, PoseStack stack, float partial) {
			// Scale grows from 0.65 toward 1 as boot() counts down over 24 ticks: boot 24 gives
			// 0.65, boot 12 gives 0.825, and boot 0 or less gives 1.0.
			float build = 0.65f + 0.35f * (1f - Math.max(0, bot.boot() - partial) / 24f);
			stack.m_85841_(build, build, build);
		}
	}
}
