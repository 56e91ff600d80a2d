/*
 * Tracks, on the client, a timed illness state for each player and draws its effects. Symptom
 * packets reach state and scan: state keeps one snapshot per patient, stamped with a local tick
 * clock so that age keeps counting between packets, and scan keeps short-lived stage marks keyed
 * by entity id. The tick handler advances that clock and drops stale entries. The render handlers
 * draw rings over marked entities, a two-pass blur and edge gradient for the local player, and
 * skin and first-person arm overlays. Several entry points call prepare first, which wipes all
 * shared state whenever f_91073_ becomes a different object.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.BeastBoyService;
import net.milator.ClayfaceService;
import net.milator.DeadmanGhost;
import net.milator.DeadmanService;
import net.milator.MutationGenome;
import net.milator.NegativeManService;
import net.milator.PathogenNetwork;
import net.milator.PathogenService;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class PathogenClient {
	/**
	 * Holds the last symptom and the clock value when it arrived.
	 */
	record Seen(PathogenNetwork.Symptom state, int received) {}
	/**
	 * Holds a scan stage and the clock tick at which the mark lapses.
	 */
	record Mark(int stage, int expires) {}
	static final Map<UUID, Seen> seen = new HashMap<>();
	static final Map<Integer, Mark> marks = new HashMap<>();
	/**
	 * Local tick counter that ages and expiries are measured against; prepare resets it to zero.
	 */
	static int clock;
	static Object world;

	static void prepare() {
		var minecraft = Minecraft.m_91087_();
		// Compared by reference, so state survives while f_91073_ stays the same object; any other
		// value, null included, resets the clock, both maps and the blur.
		if (world == minecraft.f_91073_) return;
		world = minecraft.f_91073_;
		clock = 0;
		seen.clear();
		marks.clear();
		if (blur != null) blur.close();
		blur = null;
		// Clearing the latch lets the blur be tried again after an earlier failure.
		unavailable = false;
	}

	public static void state(PathogenNetwork.Symptom symptom) {
		prepare();
		// Only ages from 3600 up to 21599 are kept; for example, age 3599 or 21600 removes the
		// patient instead.
		if (symptom.age() < 3600 || symptom.age() >= 21600) seen.remove(symptom.patient());
		else seen.put(symptom.patient(), new Seen(symptom, clock));
	}

	public static void scan(PathogenNetwork.Scan result) {
		prepare();
		// Each scan replaces every earlier mark rather than merging with them.
		marks.clear();
		// entities and stages are read as parallel lists by index; each mark lives 160 ticks from
		// arrival.
		for (var i = 0; i < result.entities().size(); i++) marks.put(result.entities().get(i), new Mark(result.stages().get(i), clock + 160));
	}

	/**
	 * Extrapolates the age: a snapshot of age 5000 received at clock 100 reads 5030 at clock 130.
	 */
	static int age(Seen value) { return value.state.age() + clock - value.received; }

	public static float fatigue(UUID patient) {
		var value = seen.get(patient);
		return value == null ? 0F : PathogenService.fatigue(age(value), value.state.relief());
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Only the END phase counts, so the clock moves at most once per tick.
		if (event.phase != TickEvent.Phase.END) return;
		prepare();
		// While m_91104_ returns true the clock stands still, and so do all extrapolated ages.
		if (!Minecraft.m_91087_().m_91104_()) clock++;
		// A snapshot not refreshed within 240 ticks is dropped, ending its effects.
		seen.values().removeIf(value -> clock - value.received > 240);
		marks.values().removeIf(value -> value.expires <= clock);
	}

	// Short half-sine flush at the start of each fever cycle, offset per patient by the seed.
	public static float pulse(int age, long seed, float partial) {
		if (age < 3600) return 0F;
		// The low eight bits of the seed give an offset from 0 to 255.
		var jitter = (int) (seed & 255L);
		var period = PathogenService.stage(age) == 1 ? 900 : 600;
		var phase = Math.floorMod(age + jitter, period) + partial;
		// With period 900 and jitter 40, age 4460 gives phase 0 plus partial; the flush peaks at
		// phase 30 and is zero from phase 60 on.
		return phase < 60D ? (float) Math.sin(Math.PI * phase / 60D) : 0F;
	}

	static float fever() {
		var minecraft = Minecraft.m_91087_();
		// Only when all three checks pass does the snapshot keyed by f_91074_'s id count, and
		// relief scales the pulse to 55%.
		if (minecraft.f_91074_ == null || minecraft.f_91080_ != null || minecraft.m_91288_() != minecraft.f_91074_) return 0F;
		var value = seen.get(minecraft.f_91074_.m_20148_());
		return value == null ? 0F : pulse(age(value), value.state.seed(), minecraft.m_91296_()) * (value.state.relief() ? 0.55F : 1F);
	}

	/**
	 * Cached blur chain; resources records the m_91098_ result it was built with, width and height
	 * the size last applied, and unavailable latches after a failure.
	 */
	static PostChain blur;
	static PostPass horizontal;
	static PostPass vertical;
	static int width;
	static int height;
	static Object resources;
	static boolean unavailable;

	public static PostChain makeBlur(RenderTarget base) throws IOException {
		var minecraft = Minecraft.m_91087_();
		var chain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(), base, new ResourceLocation("sbs", "shaders/post/pathogen_blur.json"));
		var swap = chain.m_110036_("swap");
		// The horizontal pass writes base into swap, and the vertical pass below writes it back,
		// so the result ends in base.
		var across = chain.m_110042_("blur", base, swap);
		across.m_110074_().m_108960_("BlurDir").m_7971_(1F, 0F);
		across.m_110074_().m_108960_("Radius").m_5985_(1.4F);
		var down = chain.m_110042_("blur", swap, base);
		down.m_110074_().m_108960_("BlurDir").m_7971_(0F, 1F);
		down.m_110074_().m_108960_("Radius").m_5985_(1.4F);
		chain.m_110025_(base.f_83915_, base.f_83916_);
		return chain;
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		var minecraft = Minecraft.m_91087_();
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES && minecraft.f_91073_ != null) {
			var buffers = minecraft.m_91269_().m_110104_();
			var consumer = buffers.m_6299_(YakaTrailRenderType.LINE);
			var camera = event.getCamera().m_90583_();
			for (var mark : marks.entrySet()) {
				var entity = minecraft.f_91073_.m_6815_(mark.getKey());
				if (entity == null) continue;
				// Push and pop wrap each ring so translations do not pile up across entities.
				event.getPoseStack().m_85836_();
				var cameraPos = entity.m_20182_().m_82546_(camera);
				// The offset is relative to the camera and raised 0.04 above the entity position.
				event.getPoseStack().m_85837_(cameraPos.f_82479_, cameraPos.f_82480_ + 0.04D, cameraPos.f_82481_);
				var level = mark.getValue().stage;
				// Stage 0 gives colour 0.65/0.8/0.58, stage 1 gives 0.65/0.68/0.58, and stage 2 or
				// above gives 0.7/0.25/0.4; the clock term animates the ring.
				PathogenRenderers.ring(event.getPoseStack(), consumer, Vec3.f_82478_, 0.55D, clock * 0.012F, level < 2 ? 0.65F : 0.7F, level == 0 ? 0.8F : level == 1 ? 0.68F : 0.25F, level < 2 ? 0.58F : 0.4F, 0.55F);
				event.getPoseStack().m_85849_();
			}
			// Flushes the line batch once, after every ring is queued.
			buffers.m_109912_(YakaTrailRenderType.LINE);
		}
		// Blur runs only at AFTER_LEVEL, above a pulse of 0.1, and never once the failure latch is
		// set.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || fever() <= 0.1F || unavailable) return;
		try {
			var manager = minecraft.m_91098_();
			var base = minecraft.m_91385_();
			// Rebuilt when absent or when m_91098_ returns another object than the one recorded.
			if (blur == null || resources != manager) {
				if (blur != null) blur.close();
				blur = makeBlur(base);
				resources = manager;
				width = base.f_83915_;
				height = base.f_83916_;
			}
			// A size change alone updates the existing chain rather than rebuilding it.
			if (width != base.f_83915_ || height != base.f_83916_) {
				width = base.f_83915_;
				height = base.f_83916_;
				blur.m_110025_(width, height);
			}
			blur.m_110023_(event.getPartialTick());
			base.m_83947_(false);
		} catch (IOException | RuntimeException e) {
			// Any failure latches the blur off, so it is not retried each frame until prepare or
			// the reload listener clears the latch.
			unavailable = true;
			if (blur != null) blur.close();
			blur = null;
			minecraft.m_91385_().m_83947_(false);
			System.err.println("SBS Pathogen blur unavailable: " + e.getMessage());
		}
	}

	@SubscribeEvent
	public static void vignette(RenderGuiEvent.Pre event) {
		var minecraft = Minecraft.m_91087_();
		if (minecraft.f_91074_ == null) return;
		var value = seen.get(minecraft.f_91074_.m_20148_());
		if (value == null || age(value) < 8400) return;
		var level = PathogenService.stage(age(value));
		// The base is 11 in stage 2 and 25 otherwise, swinging between 30% and 100% with the
		// clock, and relief multiplies it by 0.55; for example, stage 1 at the trough gives
		// round(7.5) = 8.
		var alpha = Math.round((level == 2 ? 11 : 25) * (0.65F + 0.35F * (float) Math.sin(clock * 0.028)) * (value.state.relief() ? 0.55F : 1F));
		var color = level == 2 ? 0x92663E : 0x342735;
		var graphics = event.getGuiGraphics();
		var width = minecraft.m_91268_().m_85445_();
		var height = minecraft.m_91268_().m_85446_();
		// color alone has a zero top byte, so each quarter-height band fades from alpha at the
		// screen edge to transparent toward the middle.
		graphics.m_280024_(0, 0, width, height / 4, alpha << 24 | color, color);
		graphics.m_280024_(0, height * 3 / 4, width, height, color, alpha << 24 | color);
	}

	/**
	 * Overlays show only when none of these other effects hide or replace the player's look.
	 */
	static boolean visible(AbstractClientPlayer player) { return !player.m_20145_() && !player.m_5833_() && !DeadmanClient.ghostRendering && !DeadmanGhost.active(player) && !DeadmanService.possessing(player) && !NegativeManService.projecting(player) && BeastBoyService.form(player).m_128456_() && LokiClient.face(player.m_20148_()) == null && ShapeshiftClient.face(player.m_20148_()) == null && !ClayfaceService.CLIENT.containsKey(player.m_20148_()); }

	public static void reload(RegisterClientReloadListenersEvent event) {
		// Dropping the chain and clearing the latch makes the next fevered frame rebuild the blur
		// against the new resources.
		event.registerReloadListener((ResourceManagerReloadListener) manager -> { if (blur != null) blur.close(); blur = null; resources = null; unavailable = false; });
	}

	public static void layers(EntityRenderersEvent.AddLayers event) {
		for (var skin : event.getSkins()) {
			PlayerRenderer renderer = event.getSkin(skin);
			// Adds one Symptoms layer to each player renderer; a null renderer is skipped.
			if (renderer != null) renderer.m_115326_(new Symptoms(renderer));
		}
	}

	public static final ResourceLocation FEVER = new ResourceLocation("sbs", "textures/entity/pathogen_fever.png");
	public static final ResourceLocation NECROSIS = new ResourceLocation("sbs", "textures/entity/pathogen_necrosis.png");

	/**
	 * The 0.025 deformation puts the overlay just outside the base skin on a 64 by 64 texture.
	 */
	public static PlayerModel<AbstractClientPlayer> model(boolean thin) { return new PlayerModel<>(LayerDefinition.m_171565_(PlayerModel.m_170825_(new CubeDeformation(0.025F), thin), 64, 64).m_171564_(), thin); }

	public static void rash(PlayerModel<?> model, PoseStack stack, MultiBufferSource buffers, int light, int age, float scale) {
		if (age < 8400) return;
		// Opacity starts at 0.18 at age 8400 and rises by 1/6000 per tick up to 0.8, reached at
		// age 12120; age 11400 gives 0.68 before scale.
		var alpha = Math.min(0.8F, 0.18F + (age - 8400) / 6000F) * scale;
		model.m_7695_(stack, buffers.m_6299_(RenderType.m_110473_(age < 14400 ? FEVER : NECROSIS)), light, OverlayTexture.f_118083_, 1F, 1F, 1F, alpha);
	}

	/**
	 * Overlay layer that copies the parent model's pose onto a slightly larger model and draws the
	 * rash on it.
	 */
	static final class Symptoms extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
		final PlayerModel<AbstractClientPlayer> wide = model(false);
		final PlayerModel<AbstractClientPlayer> slim = model(true);

		Symptoms(PlayerRenderer renderer) { super(renderer); }

		@Override
		public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light, AbstractClientPlayer player, float swing, float amount, float partial, float age, float yaw, float pitch) {
			var value = seen.get(player.m_20148_());
			if (value == null || !visible(player) || age(value) < 8400) return;
			var model = player.m_108564_().equals("slim") ? slim : wide;
			// The parent's properties and the six part poses are copied before visibility is set,
			// so the overlay matches the animated body.
			m_117386_().m_102872_(model);
			model.f_102808_.m_104315_(m_117386_().f_102808_);
			model.f_102810_.m_104315_(m_117386_().f_102810_);
			model.f_102812_.m_104315_(m_117386_().f_102812_);
			model.f_102811_.m_104315_(m_117386_().f_102811_);
			model.f_102814_.m_104315_(m_117386_().f_102814_);
			model.f_102813_.m_104315_(m_117386_().f_102813_);
			model.m_8009_(false);
			// Parts show only where equipment slots are empty: head by head, torso and arms by
			// chest, legs only when legs and feet are both empty.
			model.f_102808_.f_104207_ = player.m_6844_(EquipmentSlot.HEAD).m_41619_();
			model.f_102810_.f_104207_ = model.f_102812_.f_104207_ = model.f_102811_.f_104207_ = player.m_6844_(EquipmentSlot.CHEST).m_41619_();
			model.f_102814_.f_104207_ = model.f_102813_.f_104207_ = player.m_6844_(EquipmentSlot.LEGS).m_41619_() && player.m_6844_(EquipmentSlot.FEET).m_41619_();
			var arms = MutationClient.seen.get(player.m_20148_());
			// Genome form 3 hides the arm on the side that left() selects.
			if (arms != null && MutationGenome.from(arms.seed()).form() == 3) {
				if (MutationGenome.from(arms.seed()).left()) model.f_102812_.f_104207_ = false;
				else model.f_102811_.f_104207_ = false;
			}
			// Relief scales the rash opacity to 70%.
			rash(model, stack, buffers, light, age(value), value.state.relief() ? 0.7F : 1F);
		}
	}

	@SubscribeEvent
	public static void arm(RenderArmEvent event) {
		var value = seen.get(event.getPlayer().m_20148_());
		// The first-person arm is overlaid only when the chest slot is empty.
		if (value == null || !visible(event.getPlayer()) || age(value) < 8400 || !event.getPlayer().m_6844_(EquipmentSlot.CHEST).m_41619_()) return;
		var arms = MutationClient.seen.get(event.getPlayer().m_20148_());
		if (arms != null) {
			var genome = MutationGenome.from(arms.seed());
			// Skips the arm that form 3 hides in the third-person layer.
			if (genome.form() == 3 && genome.left() == (event.getArm() == HumanoidArm.LEFT)) return;
		}
		var renderer = (PlayerRenderer) Minecraft.m_91087_().m_91290_().m_114382_(event.getPlayer());
		var model = model(event.getPlayer().m_108564_().equals("slim"));
		var part = event.getArm() == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_;
		part.m_104315_(event.getArm() == HumanoidArm.LEFT ? renderer.m_7200_().f_102812_ : renderer.m_7200_().f_102811_);
		// Fixed opacity 0.65, switching from FEVER to NECROSIS at age 14400 as the layer does.
		part.m_104306_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110473_(age(value) < 14400 ? FEVER : NECROSIS)), event.getPackedLight(), OverlayTexture.f_118083_, 1F, 1F, 1F, 0.65F);
	}
}
