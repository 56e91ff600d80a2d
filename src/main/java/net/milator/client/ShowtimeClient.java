/*
 * Keeps a capped queue of effect frames received through frame(), ages them on a clock that ticks
 * only while the game is unpaused, and draws them after particles as camera-facing quads. A frame
 * is removed once its age reaches its tick count. All frames are dropped when the client level
 * changes. Every pattern is built from line(), ring() and spark(). Separately, a player render
 * layer and a first-person arm hook draw cuff and eyepatch models over players whose power is
 * present, not dampened and not hidden.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.List;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.Dampening;
import net.milator.DazzlerService;
import net.milator.DominoService;
import net.milator.ShowtimeNetwork;
import net.threetag.palladium.power.SuperpowerUtil;

/** Client visuals: showtime effect frames, prism cuffs for the dazzler and the eyepatch for domino. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class ShowtimeClient {
	/**
	 * Stores the clock value when the frame arrived, so a frame's age is always clock minus born.
	 */
	record Seen(ShowtimeNetwork.Frame frame, int born) {}

	/**
	 * Oldest frames sit at the front; frame() never lets the queue grow past 160.
	 */
	static final ArrayDeque<Seen> effects = new ArrayDeque<>();
	/**
	 * Compared by identity with the current client level, so loading another world or leaving one
	 * (null) triggers a reset.
	 */
	static Object level;
	/**
	 * Counts unpaused client ticks since the last level change; reset together with the queue so
	 * born values stay comparable.
	 */
	static int clock;

	/**
	 * Called first by every entry point, so frames from a previous level are never aged or drawn
	 * against the new clock.
	 */
	static void prepare() {
		ClientLevel current = Minecraft.m_91087_().f_91073_;
		if (level != current) {
			level = current;
			effects.clear();
			clock = 0;
		}
	}

	public static void frame(ShowtimeNetwork.Frame frame) {
		prepare();
		// Evicts from the front, so a burst of 170 frames keeps only the newest 160.
		while (effects.size() >= 160) {
			effects.removeFirst();
		}
		effects.addLast(new Seen(frame, clock));
	}

	@SubscribeEvent
	public static void tick(final TickEvent.ClientTickEvent event) {
		// Only the END phase counts, so the clock advances once per tick rather than twice.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		prepare();
		// The clock holds while the game is paused, so effects freeze instead of expiring unseen.
		if (!Minecraft.m_91087_().m_91104_()) {
			clock++;
		}
		// A frame with 20 ticks born at clock 100 is removed when the clock reaches 120.
		effects.removeIf(seen -> clock - seen.born >= seen.frame.ticks());
	}

	/** Draws a camera-facing quad of the given half width between two points. */
	static void line(PoseStack stack, VertexConsumer consumer, Vec3 from, Vec3 to, Vec3 camera, double radius, float alpha, int color) {
		// Segments shorter than about 1e-5 blocks are skipped, since their direction is undefined.
		if (from.m_82557_(to) < 1.0E-10) {
			return;
		}
		// Crossing the segment with the view direction gives a width axis that faces the camera;
		// when the camera looks straight along the segment the product vanishes and the x axis is
		// used instead.
		Vec3 side = to.m_82546_(from).m_82537_(camera.m_82546_(from));
		if (side.m_82556_() < 1.0E-8) {
			side = new Vec3(1, 0, 0);
		}
		side = side.m_82541_().m_82490_(radius);
		// Corners run around the quad in order, and each is shifted by the camera position because
		// the pose stack is camera-relative; color 0xffde9e unpacks to about 1.0, 0.87, 0.62.
		for (Vec3 point : List.of(from.m_82549_(side), from.m_82546_(side), to.m_82546_(side), to.m_82549_(side))) {
			Vec3 local = point.m_82546_(camera);
			consumer.m_252986_(stack.m_85850_().m_252922_(), (float) local.f_82479_, (float) local.f_82480_, (float) local.f_82481_)
				.m_85950_((color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F, alpha)
				.m_5752_();
		}
	}

	/**
	 * Thirty-two segments of pi/16 each close a horizontal circle in the XZ plane; phase rotates
	 * the start point and the thickness is fixed at 0.018.
	 */
	static void ring(PoseStack stack, VertexConsumer consumer, Vec3 center, Vec3 camera, double radius, float alpha, int color, double phase) {
		for (int i = 0; i < 32; i++) {
			double a = i * Math.PI / 16 + phase, b = (i + 1) * Math.PI / 16 + phase;
			line(stack, consumer, center.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius), center.m_82520_(Math.cos(b) * radius, 0, Math.sin(b) * radius), camera, 0.018, alpha, color);
		}
	}

	/**
	 * A cross of one horizontal and one vertical bar, each bar's half width being 17 percent of
	 * size.
	 */
	static void spark(PoseStack stack, VertexConsumer consumer, Vec3 center, Vec3 camera, double size, float alpha, int color) {
		line(stack, consumer, center.m_82520_(-size, 0, 0), center.m_82520_(size, 0, 0), camera, size * 0.17, alpha, color);
		line(stack, consumer, center.m_82520_(0, -size, 0), center.m_82520_(0, size, 0), camera, size * 0.17, alpha, color);
	}

	public static void geometry(PoseStack stack, VertexConsumer consumer, ShowtimeNetwork.Frame frame, Vec3 camera, float elapsed) {
		// Progress clamps at 1, so alpha fades as (1 - progress)^1.3: about 0.41 halfway, 0 at the
		// end.
		float progress = Math.min(1, elapsed / frame.ticks());
		float alpha = (float) Math.pow(1 - progress, 1.3);
		Vec3 from = frame.from(), to = frame.to();
		int color = frame.color();
		// Kind selects the pattern; values outside 0 to 9 draw nothing.
		switch (frame.kind()) {
			case 0 -> {
				for (int i = 0; i < 5; i++) {
					// Five sparks spaced 0.15 apart wrap around the path, rising along an arc that
					// peaks 0.35 above the midpoint.
					double t = (progress + i * 0.15) % 1;
					spark(stack, consumer, from.m_165921_(to, t).m_82520_(0, Math.sin(t * Math.PI) * 0.35, 0), camera, 0.035 + i * 0.006, alpha, i % 2 == 0 ? 0x8ae7ff : 0xffde9e);
				}
			}
			case 1 -> {
				// Horizontal axis perpendicular to the path, used to offset the wavy strands.
				Vec3 side = to.m_82546_(from).m_82537_(new Vec3(0, 1, 0)).m_82541_();
				for (int strand = 0; strand < 3; strand++) {
					Vec3 last = from;
					for (int step = 1; step <= 12; step++) {
						double t = step / 12.0;
						// The sin(pi t) envelope pins every strand to both endpoints; strands are
						// 2.1 radians out of phase and crawl as elapsed grows.
						Vec3 point = from.m_165921_(to, t).m_82549_(side.m_82490_(Math.sin(t * 14 - elapsed * 0.7 + strand * 2.1) * 0.045 * Math.sin(Math.PI * t)));
						line(stack, consumer, last, point, camera, strand == 0 ? 0.04 : 0.012, alpha, strand == 0 ? color : strand == 1 ? 0xffe8bb : 0x83e9ff);
						last = point;
					}
				}
				// Impact spark shrinks from 0.22 to 0.04 over the frame's life.
				spark(stack, consumer, to, camera, 0.18 * (1 - progress) + 0.04, alpha, 0xfff3d8);
			}
			case 2 -> {
				// Two rings expand from the target to radii 7 and 6 while twelve sparks spread
				// from the source out to radius 3.
				ring(stack, consumer, to, camera, 7 * progress, alpha, 0xffefc4, 0);
				ring(stack, consumer, to.m_82520_(0, 0.07, 0), camera, 6 * progress, alpha * 0.6F, color, 0.1);
				for (int i = 0; i < 12; i++) {
					double a = i * Math.PI / 6;
					spark(stack, consumer, from.m_82520_(Math.cos(a) * progress * 3, Math.sin(a * 3) * progress * 0.7, Math.sin(a) * progress * 3), camera, 0.1, alpha, i % 2 == 0 ? 0x8deaff : 0xff95d8);
				}
			}
			case 3 -> {
				for (int i = 0; i < 4; i++) {
					// Four thin lines hang 2.6 below the target and slowly turn.
					double a = i * Math.PI / 2 + elapsed * 0.02;
					line(stack, consumer, to, to.m_82520_(Math.cos(a) * 0.65, -2.6, Math.sin(a) * 0.65), camera, 0.012, alpha * 0.5F, color);
				}
				ring(stack, consumer, from.m_82520_(0, -0.5, 0), camera, 0.6, alpha, color, elapsed * 0.04);
				spark(stack, consumer, to, camera, 0.11, alpha, 0xffeac0);
			}
			case 4 -> {
				// Two parallel rails 0.22 either side of the path, each with a thin highlight
				// 0.015 above it.
				Vec3 side = to.m_82546_(from).m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(0.22);
				for (int sign : new int[] { -1, 1 }) {
					Vec3 offset = side.m_82490_(sign);
					line(stack, consumer, from.m_82549_(offset), to.m_82549_(offset), camera, 0.027, alpha, color);
					line(stack, consumer, from.m_82549_(offset).m_82520_(0, 0.015, 0), to.m_82549_(offset).m_82520_(0, 0.015, 0), camera, 0.008, alpha, 0xfff0cc);
				}
			}
			case 5 -> {
				// Radius grows from 1 to 6 over the frame; every third spark also gets a faint
				// line from the target to one block above it.
				double radius = 1 + progress * 5;
				ring(stack, consumer, from, camera, radius, alpha, color, elapsed * 0.03);
				ring(stack, consumer, from.m_82520_(0, 0.035, 0), camera, radius * 0.86, alpha * 0.65F, 0x8ee7ff, elapsed * 0.03);
				for (int i = 0; i < 12; i++) {
					double a = i * Math.PI / 6 + elapsed * 0.025;
					Vec3 point = from.m_82520_(Math.cos(a) * radius, 0.15 + Math.sin(elapsed * 0.18 + i) * 0.14, Math.sin(a) * radius);
					spark(stack, consumer, point, camera, 0.11, alpha, i % 3 == 0 ? 0xffe6a1 : i % 3 == 1 ? 0x8ae7ff : 0xff83d2);
					if (i % 3 == 0) line(stack, consumer, to, point.m_82520_(0, 1, 0), camera, 0.006, alpha * 0.35F, color);
				}
			}
			case 6 -> {
				Vec3 side = to.m_82546_(from).m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(0.13);
				Vec3 last = from;
				for (int i = 1; i <= 8; i++) {
					double t = i / 8.0;
					// Eight segments bulge sideways by up to 0.26 at the midpoint.
					Vec3 point = from.m_165921_(to, t).m_82549_(side.m_82490_(Math.sin(t * Math.PI) * 2));
					line(stack, consumer, last, point, camera, 0.015, alpha, 0xfff0d0);
					last = point;
				}
				for (int i = 0; i < 3; i++) {
					spark(stack, consumer, from.m_165921_(to, (progress + i * 0.27) % 1).m_82520_(0, (i - 1) * 0.12, 0), camera, 0.055, alpha, i == 1 ? 0x353546 : 0xffefc4);
				}
			}
			case 7 -> {
				for (int i = 0; i < 4; i++) {
					double a = i * Math.PI / 2 + 0.3;
					// Four markers move outward from radius 0.3 to 1.3.
					Vec3 point = from.m_82520_(Math.cos(a) * (0.3 + progress), 0.05, Math.sin(a) * (0.3 + progress));
					line(stack, consumer, point.m_82520_(-0.06, 0, 0), point.m_82520_(0.06, 0, 0), camera, 0.12, alpha, i % 2 == 0 ? 0xffefd0 : 0x44445c);
					spark(stack, consumer, point.m_82520_(0, 0.15, 0), camera, 0.06, alpha, color);
				}
			}
			case 8 -> {
				for (int i = 0; i < 4; i++) {
					double a = i * Math.PI / 2 + elapsed * 0.08;
					// These four sparks turn in a vertical XY plane, radius 0.12 to 0.62.
					Vec3 point = from.m_82520_(Math.cos(a) * (0.12 + progress * 0.5), Math.sin(a) * (0.12 + progress * 0.5), 0);
					spark(stack, consumer, point, camera, 0.08, alpha, i % 2 == 0 ? 0xffefd0 : 0x707080);
				}
				line(stack, consumer, from.m_82520_(0, -0.18, 0), from.m_82520_(0, 0.18, 0), camera, 0.01, alpha, color);
			}
			case 9 -> {
				for (int i = 0; i < 8; i++) {
					double a = i * Math.PI / 4 + elapsed * 0.06;
					// Eight sparks orbit at radius 0.45 to 0.65, bobbing by sin(2a) times 0.2.
					Vec3 point = from.m_82520_(Math.cos(a) * (0.45 + progress * 0.2), Math.sin(a * 2) * 0.2, Math.sin(a) * (0.45 + progress * 0.2));
					spark(stack, consumer, point, camera, 0.045, alpha, i % 2 == 0 ? 0xffefc4 : 0x545469);
				}
				ring(stack, consumer, from.m_82520_(0, -0.55, 0), camera, 0.55 + progress * 0.4, alpha * 0.65F, color, 0);
			}
		}
	}

	@SubscribeEvent
	public static void world(final RenderLevelStageEvent event) {
		// Drawn only at the AFTER_PARTICLES stage, once per frame.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			return;
		}
		prepare();
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null || effects.isEmpty()) {
			return;
		}
		Vec3 camera = event.getCamera().m_90583_();
		// All effects share one buffer, which is flushed once after the loop.
		MultiBufferSource.BufferSource source = minecraft.m_91269_().m_110104_();
		VertexConsumer consumer = source.m_6299_(YakaTrailRenderType.LINE);
		for (Seen seen : effects) {
			// Compares squared distance with 96 squared to skip the square root; distant frames
			// keep aging but are not drawn.
			if (seen.frame.from().m_82557_(camera) < 96 * 96) {
				// Adding the partial tick smooths motion between ticks.
				geometry(event.getPoseStack(), consumer, seen.frame, camera, clock - seen.born + event.getPartialTick());
			}
		}
		source.m_109912_(YakaTrailRenderType.LINE);
	}

	static PlayerModel<AbstractClientPlayer> model(boolean slim) {
		return RogueClient.model(slim, 0.065F);
	}

	/**
	 * Hidden for invisible or spectating players, during ghost rendering, or when the power is
	 * missing or dampened.
	 */
	static boolean visible(AbstractClientPlayer player, ResourceLocation power) {
		return !player.m_20145_() && !player.m_5833_() && !DeadmanClient.ghostRendering
			&& SuperpowerUtil.hasSuperpower(player, power) && !Dampening.blocked(player, power);
	}

	public static void attire(PlayerModel<?> base, PlayerModel<?> cuffs, PlayerModel<?> patch, PoseStack stack, MultiBufferSource source, int light, boolean wearsCuffs, boolean wearsPatch, float elapsed) {
		if (wearsCuffs) {
			// All parts are hidden first, then only torso and limbs are shown and posed from the
			// base model so the cuffs follow its animation.
			cuffs.m_8009_(false);
			cuffs.f_102810_.f_104207_ = true;
			cuffs.f_102812_.f_104207_ = true;
			cuffs.f_102811_.f_104207_ = true;
			cuffs.f_102813_.f_104207_ = true;
			cuffs.f_102814_.f_104207_ = true;
			cuffs.f_102810_.m_104315_(base.f_102810_);
			cuffs.f_102812_.m_104315_(base.f_102812_);
			cuffs.f_102811_.m_104315_(base.f_102811_);
			cuffs.f_102813_.m_104315_(base.f_102813_);
			cuffs.f_102814_.m_104315_(base.f_102814_);
			cuffs.f_102610_ = base.f_102610_;
			cuffs.m_7695_(stack, source.m_6299_(RenderType.m_110458_(CUFFS)), light, OverlayTexture.f_118083_, 1, 1, 1, 1);
			// Second pass draws the glow texture at full brightness with alpha pulsing between
			// 0.40 and 0.70.
			cuffs.m_7695_(stack, source.m_6299_(RenderType.m_110473_(GLOW)), 0xf000f0, OverlayTexture.f_118083_, 1, 1, 1, 0.55F + 0.15F * (float) Math.sin(elapsed * 0.12));
		}
		if (wearsPatch) {
			// Only the head is shown and posed for the eyepatch.
			patch.m_8009_(false);
			patch.f_102808_.f_104207_ = true;
			patch.f_102808_.m_104315_(base.f_102808_);
			patch.f_102610_ = base.f_102610_;
			patch.m_7695_(stack, source.m_6299_(RenderType.m_110458_(PATCH)), light, OverlayTexture.f_118083_, 1, 1, 1, 1);
		}
	}

	/**
	 * Attaches one Details layer to every player skin renderer the event provides.
	 */
	public static void layers(final EntityRenderersEvent.AddLayers event) {
		for (String skin : event.getSkins()) {
			PlayerRenderer renderer = event.getSkin(skin);
			if (renderer != null) {
				renderer.m_115326_(new Details(renderer));
			}
		}
	}

	static final class Details extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
		/**
		 * Wide and slim arm models are chosen per player; face only draws the head, so one model
		 * serves both.
		 */
		final PlayerModel<AbstractClientPlayer> wide = model(false);
		final PlayerModel<AbstractClientPlayer> slim = model(true);
		final PlayerModel<AbstractClientPlayer> face = model(false);

		Details(PlayerRenderer renderer) {
			super(renderer);
		}

		@Override
		public void m_6494_(PoseStack stack, MultiBufferSource source, int light, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {
			// The player's age drives the glow pulse.
			attire(this.m_117386_(), player.m_108564_().equals("slim") ? this.slim : this.wide, this.face, stack, source, light, visible(player, DazzlerService.POWER), visible(player, DominoService.POWER), age);
		}
	}

	@SubscribeEvent
	public static void arm(final RenderArmEvent event) {
		// First-person arm gets cuffs only when the dazzler power is visible.
		if (!visible(event.getPlayer(), DazzlerService.POWER)) {
			return;
		}
		PlayerRenderer renderer = (PlayerRenderer) Minecraft.m_91087_().m_91290_().m_114382_(event.getPlayer());
		PlayerModel<AbstractClientPlayer> model = model(event.getPlayer().m_108564_().equals("slim"));
		// Poses the matching arm from the renderer's model so the cuff lines up with the drawn
		// arm.
		ModelPart part = event.getArm() == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_;
		part.m_104315_(event.getArm() == HumanoidArm.LEFT ? renderer.m_7200_().f_102812_ : renderer.m_7200_().f_102811_);
		part.m_104306_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110458_(CUFFS)), event.getPackedLight(), OverlayTexture.f_118083_, 1, 1, 1, 1);
		// Unlike the layer, the first-person glow keeps a fixed alpha of 0.6.
		part.m_104306_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110473_(GLOW)), 0xf000f0, OverlayTexture.f_118083_, 1, 1, 1, 0.6F);
	}

	/**
	 * Textures resolve under the "sbs" namespace.
	 */
	static final ResourceLocation CUFFS = new ResourceLocation("sbs", "textures/entity/dazzler_prisms.png");
	static final ResourceLocation GLOW = new ResourceLocation("sbs", "textures/entity/dazzler_prisms_glow.png");
	static final ResourceLocation PATCH = new ResourceLocation("sbs", "textures/entity/domino_eye.png");
}
