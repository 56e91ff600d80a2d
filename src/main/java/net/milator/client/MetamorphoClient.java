/*
 * Client-side drawing for a per-player transformation whose state arrives as tags from the
 * network. Incoming state messages fill MetamorphoService.CLIENT and SEEN, and may open or refresh
 * MetamorphoScreen for the local player. Effect messages queue into FX, stamped with the current
 * clock. On each render, transformed players are redrawn by a per-skin ElementRenderer with a
 * GrownParts layer, and queued effects and auras are drawn as line geometry. prepare() clears all
 * shared state whenever the level object changes. tick() advances the clock, expires effects and
 * drops player state that has not been refreshed for more than 100 ticks.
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
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.DeadmanGhost;
import net.milator.DeadmanService;
import net.milator.MetamorphoChemistry;
import net.milator.MetamorphoNetwork;
import net.milator.MetamorphoService;
import net.milator.NegativeManService;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class MetamorphoClient {
	/**
	 * born is the clock value when the effect arrived, so its age is clock minus born, plus the
	 * partial tick while rendering.
	 */
	record Effect(MetamorphoNetwork.Fx fx, int born) { }

	/**
	 * Keyed by the skin names from the AddLayers event; player() looks renderers up by the
	 * player's m_108564_ value, and "slim" builds the slim model.
	 */
	static final Map<String, PlayerRenderer> RENDERERS = new HashMap<>();
	/**
	 * Holds the last clock value at which a state message arrived for each owner; tick() uses it
	 * to expire that owner's CLIENT entry.
	 */
	static final Map<UUID, Integer> SEEN = new HashMap<>();
	/**
	 * Bounded to 96 entries by effect(), with the oldest removed first.
	 */
	static final ArrayDeque<Effect> FX = new ArrayDeque<>();
	/**
	 * Only compared by identity in prepare(), so it works for any level object, including null.
	 */
	static Object world;
	/**
	 * Counts unpaused client ticks since the last level change and restarts at 0 on each change.
	 */
	static int clock;
	/**
	 * Set only while player() runs its own renderer call, so any nested pre-render event skips the
	 * handler instead of recursing.
	 */
	static boolean rendering;
	/**
	 * Shared first-person arm models; arm() reposes and redraws them on each call.
	 */
	static final MetamorphoModel HAND_WIDE = new MetamorphoModel(false);
	static final MetamorphoModel HAND_SLIM = new MetamorphoModel(true);

	static CompoundTag state(AbstractClientPlayer player) {
		// A player with no synced entry gets a fresh empty tag, so every flag reads as its default
		// and nothing is stored.
		return MetamorphoService.CLIENT.getOrDefault(player.m_20148_(), new CompoundTag());
	}

	/**
	 * Every entry point calls this first, so data from a previous level is never mixed with the
	 * new one; leaving a world makes the level null, which also counts as a change.
	 */
	static void prepare() {
		final var level = Minecraft.m_91087_().f_91073_;
		if (level != world) {
			world = level;
			clock = 0;
			FX.clear();
			SEEN.clear();
			MetamorphoService.CLIENT.clear();
		}
	}

	public static void state(final MetamorphoNetwork.State message) {
		prepare();
		// A message without data returns here, after the reset check, and leaves any existing
		// entry for that owner unchanged.
		if (message.data() == null)
			return;
		MetamorphoService.CLIENT.put(message.owner(), message.data());
		SEEN.put(message.owner(), clock);
		final var game = Minecraft.m_91087_();
		// Only the local player's own messages touch the screen: the open flag replaces the
		// current screen, and otherwise an already open MetamorphoScreen is refreshed in place.
		if (message.open() && game.f_91074_ != null && message.owner().equals(game.f_91074_.m_20148_())) {
			game.m_91152_(new MetamorphoScreen(message.data()));
		} else if (game.f_91080_ instanceof MetamorphoScreen screen
				&& game.f_91074_ != null && message.owner().equals(game.f_91074_.m_20148_()))
			screen.update(message.data());
	}

	public static void effect(final MetamorphoNetwork.Fx effect) {
		prepare();
		// Trimming before adding keeps the queue at 96 entries at most; the 97th effect pushes out
		// the oldest one.
		while (FX.size() >= 96)
			FX.removeFirst();
		FX.addLast(new Effect(effect, clock));
	}

	public static void layers(final EntityRenderersEvent.AddLayers event) {
		// The renderers are only stored here; player() picks one per draw, based on the player's
		// skin name.
		for (final var skin : event.getSkins())
			RENDERERS.put(skin, new ElementRenderer(event.getContext(), skin.equals("slim")));
	}

	/**
	 * Swaps the player model for MetamorphoModel, adds the GrownParts layer and always uses
	 * MetamorphoModel.SKIN, whatever skin the player has.
	 */
	public static final class ElementRenderer extends PlayerRenderer {
		public ElementRenderer(final EntityRendererProvider.Context context, final boolean slim) {
			super(context, slim);
			f_115290_ = new MetamorphoModel(slim);
			m_115326_(new GrownParts(this));
		}

		@Override
		public ResourceLocation m_5478_(final AbstractClientPlayer entity) {
			return MetamorphoModel.SKIN;
		}

		protected RenderType getRenderType(final AbstractClientPlayer player, final boolean invisible,
				final boolean outline, final boolean glowing) {
			// In phase 2 of a body transformation, the base model gets a render type only when
			// glowing. For example, phase 2 and not glowing returns null. Outside phase 2,
			// invisible or outline drawing uses m_110473_ with the same texture.
			final var data = state(player);
			if (data.m_128471_("body") && data.m_128451_("phase") == 2)
				return glowing ? RenderType.m_110491_(m_5478_(player)) : null;
			return invisible || outline
					? RenderType.m_110473_(m_5478_(player))
					: glowing ? RenderType.m_110491_(m_5478_(player)) : null;
		}

		@Override
		protected void m_7546_(final AbstractClientPlayer player, final PoseStack poses, final float ticks) {
			super.m_7546_(player, poses, ticks);
			final var data = state(player);
			// Only a phase-2 body bobs. The offset is 0.04 times a sine of the entity tick count
			// plus partial ticks, at 0.08 rad per tick, which repeats about every 78.5 ticks. The
			// scale makes the body 2% taller and 2% narrower.
			if (data.m_128471_("body") && data.m_128451_("phase") == 2) {
				poses.m_85837_(0, 0.04 * Math.sin((player.f_19797_ + ticks) * 0.08), 0);
				poses.m_85841_(0.98f, 1.02f, 0.98f);
			}
		}

		@Override
		protected RenderType m_7225_(final AbstractClientPlayer entity, final boolean invisible,
				final boolean outline, final boolean glowing) {
			// Routes the engine's render-type query to the method above, so both share one rule.
			return getRenderType(entity, invisible, outline, glowing);
		}
	}

	/**
	 * Owns its own wide and slim models and tool parts, separate from the renderer's model, so
	 * changing their poses and visibility does not affect the base draw.
	 */
	static final class GrownParts extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
		final ModelPart tools = MetamorphoModel.tool();
		final MetamorphoModel wide = new MetamorphoModel(false), slim
				= new MetamorphoModel(true);

		GrownParts(final PlayerRenderer renderer) {
			super(renderer);
		}

		@Override
		public void m_6494_(final PoseStack poses, final MultiBufferSource buffer, final int light,
				final AbstractClientPlayer player, final float w, final float x, final float ticks, final float y,
				final float z, final float pitch) {
			final var data = state(player);
			final var reaction = MetamorphoChemistry.resolve(data.m_128465_("atoms"));
			// Nothing is drawn if the stored atoms resolve to no reaction or if the player's
			// m_20145_ check is true.
			if (reaction == null || player.m_20145_())
				return;
			if (data.m_128471_("body")) {
				// Copies the parent model's properties and the six main part poses onto the
				// overlay model, so the tinted body follows the current animation exactly.
				final var model = player.m_108564_().equals("slim") ? slim : wide;
				m_117386_().m_102872_(model);
				model.f_102808_.m_104315_(m_117386_().f_102808_);
				model.f_102810_.m_104315_(m_117386_().f_102810_);
				model.f_102812_.m_104315_(m_117386_().f_102812_);
				model.f_102811_.m_104315_(m_117386_().f_102811_);
				model.f_102814_.m_104315_(m_117386_().f_102814_);
				model.f_102813_.m_104315_(m_117386_().f_102813_);
				model.m_8009_(true);
				final var helmet = model.f_102809_;
				final var jacket = model.f_103378_;
				final var right = model.f_103374_;
				final var left = model.f_103375_;
				final var rightLeg = model.f_103376_;
				final var leftLeg = model.f_103377_;
				// The outer layer parts are hidden, so only the inner body is drawn as the tinted
				// shell.
				leftLeg.f_104207_ = rightLeg.f_104207_ = left.f_104207_ = right.f_104207_ = jacket.f_104207_
						= helmet.f_104207_ = false;
				final var color = MetamorphoChemistry.color(reaction);
				final int phase = data.m_128451_("phase");
				// The shell gets fainter with each phase: 0.57 in phase 0, 0.38 in phase 1 and
				// 0.26 in phase 2. The colour splits into channels, so 0x3366FF gives 0.2, 0.4 and
				// 1.0.
				final float alpha = phase == 2 ? 0.26f : phase == 1 ? 0.38f : 0.57f;
				model.m_7695_(poses, buffer.m_6299_(RenderType.m_110473_(MetamorphoModel.SKIN)), light,
						OverlayTexture.f_118083_, ((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f,
						(color & 255) / 255f, alpha);
			}
			// The tool is attached to the parent model's arm on the m_5737_ side. The push/pop
			// pair keeps that arm's transform from leaking into later layers.
			if (data.m_128471_("arm") && player.m_21205_().m_41619_()) {
				final var arm = player.m_5737_() == HumanoidArm.RIGHT ? m_117386_().f_102811_
						: m_117386_().f_102812_;
				poses.m_85836_();
				arm.m_104299_(poses);
				// Reaction kind 0 gives the hammer part, kind 6 the crystal, and any other kind
				// the nozzle.
				final var shape = reaction.kind() == 0 ? "hammer"
						: reaction.kind() == 6 ? "crystal" : "nozzle";
				tools.m_171324_(shape).m_104301_(poses,
						buffer.m_6299_(RenderType.m_110458_(MetamorphoModel.PARTS)), light,
						OverlayTexture.f_118083_);
				poses.m_85849_();
			}
		}
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void player(final RenderPlayerEvent.Pre event) {
		// With LOW priority, this runs after most handlers and respects a cancel made by any of
		// them. The checks that follow leave ghost, projecting and possessing players to vanilla
		// rendering.
		if (rendering || event.isCanceled())
			return;
		final var player = (AbstractClientPlayer) event.getEntity();
		if (!MetamorphoService.visible(player) || DeadmanGhost.active(player)
				|| NegativeManService.projecting(player) || DeadmanService.possessing(player))
			return;
		final var renderer = RENDERERS.get(player.m_108564_());
		if (renderer == null)
			return;
		// The vanilla draw is cancelled only once a renderer is known to exist. The finally block
		// clears the guard even if the render throws.
		event.setCanceled(true);
		rendering = true;
		try {
			renderer.m_7392_(player, player.m_146908_(), event.getPartialTick(), event.getPoseStack(),
					event.getMultiBufferSource(), event.getPackedLight());
		} finally {
			rendering = false;
		}
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void arm(final RenderArmEvent event) {
		// The first-person arm is drawn with the shared HAND model, so it copies the live
		// renderer's arm pose and then zeroes all three rotations before drawing.
		if (event.isCanceled() || !MetamorphoService.visible(event.getPlayer()))
			return;
		final var player = event.getPlayer();
		final var renderer = (PlayerRenderer) (Object) Minecraft.m_91087_().m_91290_().m_114382_(player);
		final var model = player.m_108564_().equals("slim") ? HAND_SLIM : HAND_WIDE;
		final var part = event.getArm() == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_;
		part.m_104315_(event.getArm() == HumanoidArm.LEFT ? renderer.m_7200_().f_102812_
				: renderer.m_7200_().f_102811_);
		part.f_104205_ = 0;
		part.f_104204_ = 0;
		part.f_104203_ = 0;
		event.setCanceled(true);
		part.m_104301_(event.getPoseStack(),
				event.getMultiBufferSource().m_6299_(RenderType.m_110458_(MetamorphoModel.SKIN)),
				event.getPackedLight(), OverlayTexture.f_118083_);
	}

	static void line(final PoseStack poses, final VertexConsumer consumer, final Vec3 from, final Vec3 to,
			final Vec3 eye, final double width, final float alpha, final int color) {
		// Every line in this class goes through ScarletClient.line, so width and alpha mean the
		// same there.
		ScarletClient.line(poses, consumer, from, to, eye, width, alpha, color);
	}

	static void ring(final PoseStack poses, final VertexConsumer consumer, final Vec3 center, final Vec3 eye,
			final double radius, final double turn, final float alpha, final int color, final boolean vertical) {
		// Draws 24 chords of π/12 each, which closes a full circle. turn rotates the starting
		// point; vertical puts the ring in the XY plane, and otherwise it lies in the XZ plane.
		for (int i = 0; i < 24; ++i) {
			final double a = i * Math.PI / 12 + turn;
			final double b = a + Math.PI / 12;
			final var from = vertical ? new Vec3(Math.cos(a) * radius, Math.sin(a) * radius, 0)
					: new Vec3(Math.cos(a) * radius, 0, Math.sin(a) * radius);
			final var to = vertical ? new Vec3(Math.cos(b) * radius, Math.sin(b) * radius, 0)
					: new Vec3(Math.cos(b) * radius, 0, Math.sin(b) * radius);
			line(poses, consumer, center.m_82549_(from), center.m_82549_(to), eye, 0.014, alpha, color);
		}
	}

	public static void geometry(final PoseStack poses, final VertexConsumer consumer,
			final MetamorphoNetwork.Fx effect, final Vec3 eye, final float age) {
		// Alpha stays at 1 until the last 10 ticks and then fades to 0. For example, ticks 40 at
		// age 35 gives 0.5. t is the fraction of the lifetime used.
		final float alpha = Math.max(0f, Math.min(1f, (effect.ticks() - age) / 10f));
		final var from = effect.from();
		final var to = effect.to();
		final int color = effect.color();
		final double t = age / effect.ticks();
		// Kind 14 draws, on each of the three axes and both sides (offset 0.51), a square whose
		// corners lie on a radius of 0.72. The squares shrink to 80% by the end, and a ring rises
		// by 0.65.
		if (effect.kind() == 14) {
			for (int axis = 0; axis < 3; ++axis)
				for (int side = -1; side <= 1; side += 2)
					for (int i = 0; i < 4; ++i) {
						final double a = i * Math.PI / 2, b = a + Math.PI / 2;
						final var p0 = axis == 0 ? new Vec3(side * 0.51, Math.cos(a) * 0.72, Math.sin(a) * 0.72)
								: axis == 1 ? new Vec3(Math.cos(a) * 0.72, side * 0.51, Math.sin(a) * 0.72)
										: new Vec3(Math.cos(a) * 0.72, Math.sin(a) * 0.72, side * 0.51);
						final var p1 = axis == 0 ? new Vec3(side * 0.51, Math.cos(b) * 0.72, Math.sin(b) * 0.72)
								: axis == 1 ? new Vec3(Math.cos(b) * 0.72, side * 0.51, Math.sin(b) * 0.72)
										: new Vec3(Math.cos(b) * 0.72, Math.sin(b) * 0.72, side * 0.51);
						line(poses, consumer, to.m_82549_(p0.m_82490_(1 - t * 0.2)),
								to.m_82549_(p1.m_82490_(1 - t * 0.2)), eye, 0.018, alpha, color);
					}
			ring(poses, consumer, to.m_82520_(0, 0.65 * t, 0), eye, 0.7, age * 0.05, alpha, color, false);
			return;
		}
		if (effect.kind() == 4) {
			// Kind 4 spreads 13 vertical rings outward: ring i sits at distance 0.35 + 0.55·√i, so
			// ring 4 is at 1.45. Each ring's height and size wobble with age.
			for (int i = 0; i < 13; ++i) {
				final double a = i * 2.399 + age * 0.015, r = 0.35 + Math.sqrt(i) * 0.55;
				ring(poses, consumer,
						to.m_82520_(Math.cos(a) * r, 0.2 + Math.sin(age * 0.06 + i) * 0.22 + i % 3 * 0.22,
								Math.sin(a) * r),
						eye, 0.18 + 0.12 * Math.sin(age * 0.05 + i), a, alpha * 0.35f, color, true);
			}
			return;
		}
		if (effect.kind() == 8 || effect.kind() == 16) {
			// Kinds 8 and 16 place four rings at fractions 0.125, 0.375, 0.625 and 0.875 of the
			// span, and twelve rising dashes at fractions 0, 1/3, 2/3 and 1.
			for (int i = 0; i < 4; ++i) {
				final var center = from.m_165921_(to, (i + 0.5) / 4)
						.m_82520_(0, 0.1 * Math.sin(age * 0.12 + i), 0);
				ring(poses, consumer, center, eye, 0.45 + 0.08 * Math.sin(age * 0.1 + i),
						age * 0.07 + i, alpha * 0.7f, color, false);
			}
			for (int i = 0; i < 12; ++i) {
				final double a = i * Math.PI / 6 + age * 0.12;
				final var p = from.m_165921_(to, i % 4 / 3.0).m_82520_(Math.cos(a) * 0.45, 0,
						Math.sin(a) * 0.45);
				line(poses, consumer, p, p.m_82520_(0, 0.12, 0), eye, 0.025, alpha, color);
			}
			return;
		}
		// These kinds add three stacked expanding rings without returning, so they also get the
		// strands below. For kind 9 at t 0.5, the lowest ring has radius 2.3.
		if (effect.kind() == 9 || effect.kind() == 7 || effect.kind() == 12 || effect.kind() == 13)
			for (int i = 0; i < 3; ++i)
				ring(poses, consumer, to.m_82520_(0, i * 0.18, 0), eye,
						0.3 + t * (effect.kind() == 9 ? 4 : 3) - i * 0.08, age * 0.03,
						alpha * (1 - i * 0.2f), color, false);
		final var span = to.m_82546_(from);
		// Strands are drawn only when from and to are apart. If the span is vertical, its cross
		// product with up is near zero, so the X axis is used as the side instead.
		if (span.m_82556_() > 0.001) {
			var side = span.m_82541_().m_82537_(new Vec3(0, 1, 0));
			if (side.m_82556_() < 0.001)
				side = new Vec3(1, 0, 0);
			final var right = side.m_82541_();
			final var up = span.m_82541_().m_82537_(right);
			for (int strand = 0; strand < 3; ++strand) {
				var previous = from;
				for (int i = 1; i <= 24; ++i) {
					// Three strands twist around the span in 24 steps. The radius sin(uπ) is 0 at
					// both ends and largest at the middle, and kind 5 doubles it. Strand 0 is
					// thicker and uses a fixed pale colour.
					final double u = i / 24.0, angle = u * 24.0 - age * 0.65 + strand * 2.09;
					final double radius = Math.sin(u * Math.PI) * (effect.kind() == 5 ? 0.18 : 0.09);
					final var point = from.m_165921_(to, u).m_82549_(right.m_82490_(Math.sin(angle) * radius))
							.m_82549_(up.m_82490_(Math.cos(angle) * radius));
					line(poses, consumer, previous, point, eye, strand == 0 ? 0.024 : 0.011,
							alpha * (strand == 0 ? 0.9f : 0.55f), strand == 0 ? 0xE6EADB : color);
					previous = point;
				}
			}
			for (int i = 0; i < 10; ++i) {
				// Ten dashes ride along the span; the modulo wraps each one back to the start
				// after it reaches the end.
				final double u = (i / 10.0 + t * 1.6) % 1, a = i * 2.399 + age * 0.12;
				final var p = from.m_165921_(to, u).m_82549_(right.m_82490_(Math.cos(a) * 0.16))
						.m_82549_(up.m_82490_(Math.sin(a) * 0.16));
				line(poses, consumer, p, p.m_82549_(up.m_82490_(0.07)), eye, 0.022, alpha, color);
			}
		}
		// Kinds 6, 0 and 10 burst nine spikes outward, at radius 0.25 + 1.2t, which reaches 1.45
		// at the end; kind 6 draws them thicker.
		if (effect.kind() == 6 || effect.kind() == 0 || effect.kind() == 10)
			for (int i = 0; i < 9; ++i) {
				final double a = i * 2.399, r = 0.25 + t * 1.2;
				final var end = to.m_82520_(Math.cos(a) * r, Math.sin(i * 1.7) * r, Math.sin(a) * r);
				line(poses, consumer, end, end.m_82520_(Math.cos(a) * 0.15, 0.22, Math.sin(a) * 0.15), eye,
						effect.kind() == 6 ? 0.06 : 0.022, alpha, color);
			}
	}

	@SubscribeEvent
	public static void render(final RenderLevelStageEvent event) {
		// Everything is drawn once per frame at the after-particles stage, queued into one
		// consumer and then flushed once at the end.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
			return;
		final var game = Minecraft.m_91087_();
		final var level = game.f_91073_;
		if (level == null)
			return;
		final var eye = event.getCamera().m_90583_();
		final var buffers = game.m_91269_().m_110104_();
		final var consumer = buffers.m_6299_(RenderType.m_110502_());
		for (final var effect : FX)
			if (effect.fx.from().m_82557_(eye) < 96 * 96)
				geometry(event.getPoseStack(), consumer, effect.fx, eye,
						clock - effect.born + event.getPartialTick());
		for (final var player : level.m_6907_()) {
			final var data = MetamorphoService.CLIENT.get(player.m_20148_());
			// Auras are drawn only for players within 64 blocks who have the active and body flags
			// set and a resolvable reaction.
			if (data == null || !data.m_128471_("active") || !data.m_128471_("body")
					|| player.m_20182_().m_82557_(eye) > 64 * 64)
				continue;
			final var reaction = MetamorphoChemistry.resolve(data.m_128465_("atoms"));
			if (reaction == null)
				continue;
			final float age = player.f_19797_ + event.getPartialTick();
			final var center = player.m_20318_(event.getPartialTick());
			final int color = MetamorphoChemistry.color(reaction);
			// Phase 2 draws six rising dashes that turn around the player; phase 1 draws a single
			// ring near the feet.
			if (data.m_128451_("phase") == 2) {
				for (int i = 0; i < 6; ++i) {
					final double a = age * 0.06 + i * 1.047;
					final var p = center.m_82520_(Math.cos(a) * 0.35, 0.2 + i * 0.25, Math.sin(a) * 0.35);
					line(event.getPoseStack(), consumer, p,
							p.m_82520_(Math.sin(a) * 0.11, 0.22, Math.cos(a) * 0.11), eye, 0.035, 0.42f,
							color);
				}
			} else if (data.m_128451_("phase") == 1)
				ring(event.getPoseStack(), consumer, center.m_82520_(0, 0.1, 0), eye, 0.35, age * 0.05, 0.35f,
						color, false);
		}
		buffers.m_109912_(RenderType.m_110502_());
	}

	@SubscribeEvent
	public static void tick(final TickEvent.ClientTickEvent event) {
		// prepare() runs even while paused, but the clock stops, so effects and player state do
		// not age during a pause.
		if (event.phase != TickEvent.Phase.END)
			return;
		prepare();
		if (Minecraft.m_91087_().m_91104_())
			return;
		++clock;
		FX.removeIf(effect -> clock - effect.born >= effect.fx.ticks());
		// The keys are copied so that entries can be removed while looping. For example, an owner
		// last seen at clock 200 is dropped at clock 301.
		for (final var id : List.copyOf(SEEN.keySet()))
			if (clock - SEEN.get(id) > 100) {
				SEEN.remove(id);
				MetamorphoService.CLIENT.remove(id);
			}
	}

}
