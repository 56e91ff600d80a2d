/*
 * Draws client-side visuals for the awakening content: short-lived effects received over the
 * network, the stone block entity, and item tints for fragments. Each incoming effect is stamped
 * with a local tick counter and kept in a shared list that is reset whenever the current level
 * object changes. The tick handler advances that counter and drops expired entries, and the render
 * handler draws the rest after particles. All shapes end in lineColor, which turns each segment
 * into camera-facing quads on one line buffer.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.AwakeningBlock;
import net.milator.AwakeningContent;
import net.milator.AwakeningNetwork;
import net.milator.AwakeningStone;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class AwakeningClient {
	/**
	 * Active effects, oldest first; effect() caps it at 64 by evicting index 0.
	 */
	static final List<Visual> effects = new ArrayList<>();
	/**
	 * Level the list belongs to, compared by identity so a new or null level discards stale
	 * effects.
	 */
	static Object world;
	/**
	 * Client ticks counted since the last reset; effect start times and ages are measured against
	 * it.
	 */
	static int clock;

	record Visual(AwakeningNetwork.Effect message, int start) {}

	/**
	 * Called at the start of effect() and tick() so an effect never survives into a different
	 * level or measures its age against an old clock.
	 */
	static void prepare() {
		Object current = Minecraft.m_91087_().f_91073_;
		if (world != current) {
			world = current;
			effects.clear();
			clock = 0;
		}
	}

	public static void effect(AwakeningNetwork.Effect message) {
		prepare();
		// Only aspect indices up to 3 and lifetimes of 1 to 120 ticks are kept.
		if (message.aspect() > 3
				|| message.ticks() < 1
				|| message.ticks() > 120)
			return;
		// At 64 entries the oldest is evicted, so a burst of messages cannot grow the list without
		// bound.
		if (effects.size() >= 64)
			effects.remove(0);
		effects.add(new Visual(message, clock));
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		prepare();
		// While paused the clock stops, so effects neither age nor expire.
		if (Minecraft.m_91087_().m_91104_())
			return;
		clock++;
		// An effect started at clock 10 with 20 ticks is removed once the clock reaches 30.
		effects.removeIf(effect -> clock - effect.start >= effect.message.ticks());
	}

	/**
	 * Each fragment item is tinted with its aspect colour, forced fully opaque by setting the top
	 * alpha byte.
	 */
	public static void colors(RegisterColorHandlersEvent.Item event) {
		for (var entry : AwakeningContent.FRAGMENTS.entrySet()) {
			int color = entry.getKey().color;
			event.register((stack, layer) -> 0xff000000 | color, entry.getValue().get());
		}
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
			return;
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null)
			return;
		MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
		VertexConsumer lines = buffers.m_6299_(YakaTrailRenderType.LINE);
		Vec3 camera = event.getCamera().m_90583_();
		for (Visual visual : effects) {
			AwakeningNetwork.Effect message = visual.message;
			// Squared distance is compared with 96 squared (9216), skipping effects more than 96
			// blocks away.
			if (message.position().m_82557_(camera) > 96.0 * 96.0)
				continue;
			PoseStack pose = event.getPoseStack();
			pose.m_85836_();
			// Moves the origin to the effect position relative to the camera, so shapes are drawn
			// in effect-local coordinates.
			pose.m_85837_(
					message.position().f_82479_ - camera.f_82479_,
					message.position().f_82480_ - camera.f_82480_,
					message.position().f_82481_ - camera.f_82481_
			);
			// Partial tick makes the age continuous between client ticks.
			float age = clock - visual.start + event.getPartialTick();
			// Alpha falls linearly over the last 12 ticks: with 40 ticks and age 34 it is 6/12 =
			// 0.5.
			float fade = Math.min(1.0F, (message.ticks() - age) / 12.0F);
			drawEffect(pose, lines, AwakeningContent.Aspect.of(message.aspect()), message.kind(), age, fade,
					camera.m_82546_(message.position()));
			pose.m_85849_();
		}
		// Flushes the shared line buffer once, after every effect has been queued.
		buffers.m_109912_(YakaTrailRenderType.LINE);
	}

	/**
	 * Renders a stone unless its block state is marked spent, centring the drawing on the block's
	 * horizontal middle.
	 */
	public static final class StoneRenderer implements BlockEntityRenderer<AwakeningStone> {
		public StoneRenderer(BlockEntityRendererProvider.Context context) {}

		public int m_142163_() {
			return 128;
		}

		@Override
		public boolean m_5932_(AwakeningStone block) {
			// Returning true keeps the stone drawn when its block is outside the view, since its
			// beam and rings reach several blocks away.
			return true;
		}

		@Override
		public void m_6922_(AwakeningStone block, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
			if (block.m_58900_().m_61143_(AwakeningBlock.SPENT))
				return;
			// Falls back to time 0 when the block has no level.
			float time = (block.m_58904_() == null ? 0 : block.m_58904_().m_46467_()) + partial;
			boolean active = block.running();
			pose.m_85836_();
			pose.m_85837_(0.5, 0.0, 0.5);
			drawStone(pose, buffers, block.aspect(), block.focus(), active, time, light,
					Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(block.center()));
			pose.m_85849_();
		}
	}

	/**
	 * Overload for callers with no camera, using a fixed viewpoint 3 up and 8 back.
	 */
	public static void drawStone(PoseStack pose, MultiBufferSource buffers, AwakeningContent.Aspect aspect, boolean focus, boolean active, float time, int light) {
		drawStone(pose, buffers, aspect, focus, active, time, light, new Vec3(0.0, 3.0, 8.0));
	}

	public static void drawStone(PoseStack pose, MultiBufferSource buffers, AwakeningContent.Aspect aspect, boolean focus, boolean active, float time, int light, Vec3 camera) {
		Minecraft minecraft = Minecraft.m_91087_();
		BlockRenderDispatcher blocks = minecraft.m_91289_();
		BlockState cube = Blocks.f_152490_.m_49966_();
		// A focus stone orbits four small cubes and a plain one five, spaced evenly and turning
		// over time.
		int count = focus ? 4 : 5;
		for (int index = 0; index < count; index++) {
			double angle = index * Math.PI * 2.0 / count + time * (focus ? 0.009 : 0.006);
			double radius = focus ? 0.38 : 0.32;
			float bob = (float) Math.sin(time * 0.035 + index * 1.7) * 0.055F;
			pose.m_85836_();
			pose.m_85837_(Math.cos(angle) * radius, 0.70 + bob + (active ? 0.22 : 0.0), Math.sin(angle) * radius);
			pose.m_252781_(Axis.f_252436_.m_252977_(time * 0.55F + index * 53));
			pose.m_252781_(Axis.f_252403_.m_252977_(25 + index * 9));
			// Squashes the unit block model, then shifts it by half so it scales and spins about
			// its own centre.
			pose.m_85841_(0.13F, 0.22F, 0.13F);
			pose.m_85837_(-0.5, -0.5, -0.5);
			// Packed light 0xf000f0 draws the cubes at full brightness regardless of the block's
			// light value.
			blocks.m_110912_(cube, pose, buffers, 0xf000f0, OverlayTexture.f_118083_);
			pose.m_85849_();
		}
		VertexConsumer lines = buffers.m_6299_(YakaTrailRenderType.LINE);
		ring(pose, lines, aspect, new Vec3(0.0, 0.67, 0.0), focus ? 0.48 : 0.40, time * 0.003, 0.65F, camera);
		// The spiral appears unless the stone is a focus that is not running.
		if (!focus || active) {
			double height = active ? 5.0 : 3.5;
			int segments = 18;
			for (int strand = 0; strand < 3; strand++) {
				for (int step = 0; step < segments; step++) {
					double y0 = 0.80 + height * step / segments;
					double y1 = 0.80 + height * (step + 1) / segments;
					double a0 = time * 0.012 + step * 0.16 + strand * Math.PI * 2.0 / 3.0;
					double a1 = time * 0.012 + (step + 1) * 0.16 + strand * Math.PI * 2.0 / 3.0;
					// Three strands of 18 segments twist 0.16 rad per step while narrowing from
					// radius 0.125 to 0.10; alpha fades toward the top.
					double narrow = 0.10 + (1.0 - step / (double) segments) * 0.025;
					line(pose, lines, aspect,
							new Vec3(Math.cos(a0) * narrow, y0, Math.sin(a0) * narrow),
							new Vec3(Math.cos(a1) * narrow, y1, Math.sin(a1) * narrow),
							0.014, 0.42F * (1.0F - step / (float) (segments + 3)), camera);
				}
			}
		}
		// A running stone adds a 4.3 radius ground ring and four arms, each a spoke from 0.4 to
		// 2.0 plus a small counter-rotating ring at its tip.
		if (active) {
			ring(pose, lines, aspect, new Vec3(0.0, 0.025, 0.0), 4.3, time * 0.002, 0.55F, camera);
			for (int arm = 0; arm < 4; arm++) {
				double angle = arm * Math.PI / 2.0;
				Vec3 tip = new Vec3(Math.cos(angle) * 2.0, 0.025, Math.sin(angle) * 2.0);
				ring(pose, lines, aspect, tip, 0.38, -time * 0.010, 0.50F, camera);
				line(pose, lines, aspect, tip.m_82490_(0.20), tip, 0.012, 0.40F, camera);
			}
		}
	}

	static int revealColor(AwakeningContent.Aspect aspect, String kind) {
		// Matches suffixes of the kind string; anything unmatched uses the aspect colour.
		if (kind.endsWith("raven") || kind.endsWith("etrigan")) return kind.endsWith("raven") ? 0xB59EF2 : 0xF19655;
		if (kind.endsWith("loki")) return 0x9AE899;
		if (kind.endsWith("cyborg")) return 0xF46B67;
		if (kind.endsWith("flashtime") || kind.endsWith("iron_fist")) return 0xFFE180;
		return aspect.color;
	}

	public static void drawEffect(PoseStack pose, VertexConsumer lines, AwakeningContent.Aspect aspect, String kind, float age, float alpha, Vec3 camera) {
		// Warning: a fixed ring of 0.85 with a second ring shrinking 0.028 per tick down to 0.10,
		// plus four tick marks from 0.9 to 1.2.
		if (kind.equals("warning")) {
			double radius = 0.85;
			ring(pose, lines, aspect, new Vec3(0.0, 0.03, 0.0), radius, 0.0, alpha, camera);
			ring(pose, lines, aspect, new Vec3(0.0, 0.04, 0.0), Math.max(0.10, radius - age * 0.028), 0.0, alpha, camera);
			for (int mark = 0; mark < 4; mark++) {
				double angle = mark * Math.PI / 2.0;
				line(pose, lines, aspect,
						new Vec3(Math.cos(angle) * 0.90, 0.04, Math.sin(angle) * 0.90),
						new Vec3(Math.cos(angle) * 1.20, 0.04, Math.sin(angle) * 1.20),
						0.020, alpha, camera);
			}
			return;
		}
		boolean reveal = kind.startsWith("reveal:");
		// Reveal grows 0.09 per tick up to 3.8, quiet shrinks from 1.2 to 0.20, and other kinds
		// grow from 0.20 to 4.0.
		double radius = reveal ? Math.min(3.8, age * 0.09) : kind.equals("quiet") ? Math.max(0.20, 1.2 - age * 0.025) : Math.min(4.0, age * 0.09 + 0.20);
		ring(pose, lines, aspect, new Vec3(0.0, 0.035, 0.0), radius, age * 0.003, alpha * 0.8F, camera);
		if (reveal) {
			int accent = revealColor(aspect, kind);
			// Nine accent-coloured blades circle at radius 0.5 and rise 0.027 per tick.
			for (int blade = 0; blade < 9; blade++) {
				double angle = blade * Math.PI * 2.0 / 9.0 + age * 0.015;
				double inner = 0.5, height = 0.38;
				Vec3 base = new Vec3(Math.cos(angle) * inner, 0.30 + age * 0.027, Math.sin(angle) * inner);
				lineColor(pose, lines, accent, base, base.m_82520_(0.0, height, 0.0), 0.018, alpha, camera);
			}
			for (int ring = 0; ring < 3; ring++) {
				ring(pose, lines, aspect, new Vec3(0.0, 0.15 + ring * 0.65, 0.0), 0.70 + Math.sin(age * 0.06 + ring) * 0.12, age * 0.006, alpha * 0.6F, camera);
			}
		} else if (!kind.equals("quiet")) {
			// Non-quiet, non-reveal kinds add six rays leaning outward from the ring's edge; quiet
			// shows the ring alone.
			for (int ray = 0; ray < 6; ray++) {
				double angle = ray * Math.PI / 3.0;
				Vec3 base = new Vec3(Math.cos(angle) * radius, 0.08, Math.sin(angle) * radius);
				line(pose, lines, aspect, base, base.m_82520_(Math.cos(angle) * 0.15, 0.35, Math.sin(angle) * 0.15), 0.022, alpha, camera);
			}
		}
	}

	static void ring(PoseStack pose, VertexConsumer lines, AwakeningContent.Aspect aspect, Vec3 center, double radius, double phase, float alpha, Vec3 camera) {
		for (int step = 0; step < 48; step++) {
			// Skipping steps 0, 12, 24 and 36 leaves 44 of 48 segments, giving four evenly spaced
			// gaps.
			if (step % 12 == 0)
				continue;
			double angle = step * Math.PI / 24.0 + phase;
			double next = (step + 1) * Math.PI / 24.0 + phase;
			line(pose, lines, aspect,
					center.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius),
					center.m_82520_(Math.cos(next) * radius, 0.0, Math.sin(next) * radius),
					0.013, alpha, camera);
		}
	}

	static void line(PoseStack pose, VertexConsumer lines, AwakeningContent.Aspect aspect, Vec3 start, Vec3 end, double width, float alpha, Vec3 camera) {
		lineColor(pose, lines, aspect.color, start, end, width, alpha, camera);
	}

	static void lineColor(PoseStack pose, VertexConsumer lines, int color, Vec3 start, Vec3 end, double width, float alpha, Vec3 camera) {
		// widen the segment sideways to the view direction so the quad faces the camera
		Vec3 axis = end.m_82546_(start);
		// The cross product with the direction to the camera lies perpendicular to both, so the
		// quad is widened across the view.
		Vec3 side = axis.m_82537_(camera.m_82546_(start));
		// A zero-length segment or one pointing straight at the camera gives no usable cross
		// product, so the x axis is used instead.
		if (side.m_82556_() < 1.0e-8)
			side = new Vec3(1.0, 0.0, 0.0);
		else
			side = side.m_82541_();
		int red = (color >> 16) & 255, green = (color >> 8) & 255, blue = color & 255;
		// Two quads per segment: a faint outer glow three times the width at 0.13 alpha, then a
		// core at the given width at 0.80 alpha.
		for (int layer = 0; layer < 2; layer++) {
			Vec3 offset = side.m_82490_(width * (layer == 0 ? 3.0 : 1.0));
			var a = start.m_82549_(offset);
			var b = start.m_82546_(offset);
			var c = end.m_82546_(offset);
			var d = end.m_82549_(offset);
			for (var point : java.util.List.of(a, b, c, d))
				lines.m_252986_(pose.m_85850_().m_252922_(), (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
						.m_85950_(red / 255.0F, green / 255.0F, blue / 255.0F, alpha * (layer == 0 ? 0.13F : 0.80F))
						.m_5752_();
		}
	}
}
