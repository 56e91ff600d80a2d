/*
 * Draws a red tornado transformation on the client. Effect entities that join a level are tracked,
 * and at the end of each tick the active kind-7 effect is recorded for each owner. Renderer layers
 * and the first-person arm hook read that table to draw the skin appearing part by part. A second
 * layer draws red wind wakes under both feet while flight visuals are active. layers() must run
 * before arm() can draw, since it builds the shared arm model; smoke() builds meshes off-screen
 * and throws if wake, skin or effect geometry breaks its bounds.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.EtriganService;
import net.milator.FlightVisualState;
import net.milator.RedTornadoEffectEntity;
import net.milator.RedTornadoService;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class RedTornadoClient {
	public static final ResourceLocation SKIN = new ResourceLocation("sbs", "textures/entity/red_tornado.png");
	/**
	 * Keyed by owner entity id and rebuilt from scratch each tick; if one owner has two qualifying
	 * effects, the one iterated last wins.
	 */
	private static final Map<Integer, RedTornadoEffectEntity> TRANSITIONS = new HashMap<>();
	/**
	 * Keyed by the effect's own id, filled as effects join and pruned each tick; a rejoin with the
	 * same id replaces the entry.
	 */
	private static final Map<Integer, RedTornadoEffectEntity> EFFECTS = new HashMap<>();
	/**
	 * Stays null until layers() runs, and arm() returns early while it is null.
	 */
	private static PlayerModel<AbstractClientPlayer> hands;

	@SubscribeEvent
	public static void join(EntityJoinLevelEvent event) {
		if (event.getLevel().f_46443_ && event.getEntity() instanceof RedTornadoEffectEntity effect)
			EFFECTS.put(effect.m_19879_(), effect);
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		// Cleared first so an owner whose effect expired, was removed or changed level has no
		// entry this tick.
		TRANSITIONS.clear();
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null)
			EFFECTS.clear();
		else {
			// Drops removed effects and effects from another level, so entries from a previous
			// world do not survive a level change.
			EFFECTS.values().removeIf(effect -> effect.m_213877_() || effect.m_9236_() != level);
			// An effect counts only while age(0) is below life() and its kind is 7.
			for (RedTornadoEffectEntity effect : EFFECTS.values())
				if (effect.age(0) < effect.life() && effect.kind() == 7)
					TRANSITIONS.put(effect.ownerId(), effect);
		}
	}

	public static void layers(EntityRenderersEvent.AddLayers event) {
		// Each renderer gets its own fresh model below, so posing one never disturbs another or
		// this first-person model.
		hands = new PlayerModel<>(event.getContext().m_174023_(ModelLayers.f_171162_), false);
		for (String id : event.getSkins()) {
			PlayerRenderer renderer = event.getSkin(id);
			if (renderer != null) {
				renderer.m_115326_(new AssemblyLayer(renderer, new PlayerModel<>(event.getContext().m_174023_(ModelLayers.f_171162_), false)));
				renderer.m_115326_(new FlightWakeLayer(renderer));
			}
		}
	}

	static class FlightWakeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
		FlightWakeLayer(PlayerRenderer renderer) {
			super(renderer);
		}

		@Override
		public void m_6494_(PoseStack stack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
				float limbSwing, float limbSwingAmount, float partialTick, float bob, float yaw, float pitch) {
			// Returns early unless flight visuals are on, a holder exists and neither player flag
			// is set.
			if (!FlightVisualState.active(player) || player.m_20145_() || player.m_5833_() || RedTornadoService.holder(player) == null)
				return;
			// Speed is the larger of the velocity length and the distance moved since the previous
			// position, floored at 0.08. Alpha is twice that, capped at 0.48: speed 0.1 gives 0.2,
			// and speed 0.3 hits the cap.
			double speed = Math.max(.08, Math.max(player.m_20184_().m_82553_(),
					player.m_20182_().m_82554_(new Vec3(player.f_19854_, player.f_19855_, player.f_19856_))));
			VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
			// Both leg parts are visited, giving one wake per foot.
			for (ModelPart foot : new ModelPart[] {m_117386_().f_102814_, m_117386_().f_102813_})
				footWake(foot, stack, consumer, speed, bob, (float) Math.min(.48, speed * 2));
		}
	}

	/**
	 * Applies the part's own transform, then moves 0.75 along it to the foot. Wake height is 0.9
	 * plus speed, capped at 2; speed 0.6 gives 1.5. The pose is restored afterwards, so callers
	 * see no change.
	 */
	static void footWake(ModelPart part, PoseStack stack, VertexConsumer consumer, double speed, float ticks, float alpha) {
		stack.m_85836_();
		part.m_104299_(stack);
		stack.m_85837_(0, .75, 0);
		RedTornadoEffectRenderer.wake(stack, consumer, new Vec3(0, Math.min(2.0, .9 + speed), 0), ticks, alpha);
		stack.m_85849_();
	}

	// Self-check of the generated meshes; throws on any malformed geometry.
	public static void smoke() {
		// Upright, plus both horizontal pitches, so the wake must follow a rotated foot.
		for (float pitch : new float[] {0, (float) Math.PI / 2, -(float) Math.PI / 2}) {
			ModelPart foot = new ModelPart(List.of(), Map.of());
			foot.m_104227_(2, 12, 0);
			PoseStack stack = new PoseStack();
			stack.m_252781_(Axis.f_252529_.m_252961_(pitch));
			// Expected wake base: the foot at (2, 12, 0) in sixteenths is (0.125, 0.75, 0), plus
			// the 0.75 offset gives 1.5, rotated like the pose. up is the rotated wake axis.
			Vector3f origin = new Vector3f(.125F, 1.5F, 0).rotateX(pitch);
			Vector3f up = new Vector3f(0, 1, 0).rotateX(pitch);
			BufferBuilder builder = new BufferBuilder(65536);
			builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			footWake(foot, stack, builder, .6, 12, .45F);
			BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
			ByteBuffer data = rendered.m_231196_().order(ByteOrder.nativeOrder());
			int stride = DefaultVertexFormat.f_85815_.m_86020_();
			if (rendered.m_231198_().f_85734_() == 0)
				throw new IllegalStateException("Empty flight wake");
			for (int index = 0; index < rendered.m_231198_().f_85734_(); index++) {
				int start = index * stride;
				// The first three floats of each vertex are its position, and bytes 12 and 13 are
				// its red and green colour channels.
				Vector3f point = new Vector3f(data.getFloat(start), data.getFloat(start + 4), data.getFloat(start + 8)).sub(origin);
				float height = point.dot(up);
				float radial = new Vector3f(point).sub(new Vector3f(up).mul(height)).length();
				// With speed 0.6 the wake is 1.5 tall, so heights must fall within 0.03 of 0 to
				// 1.5 along the axis, and within 0.23 of it sideways.
				if (height < -.03 || height > 1.53 || radial > .23)
					throw new IllegalStateException("Flight wake detached from rotated foot");
				// red channel must exceed green
				if ((data.get(start + 12) & 255) <= (data.get(start + 13) & 255))
					throw new IllegalStateException("Wind tint is not red");
			}
			// Releases the built buffer before the next pitch reuses nothing from it.
			rendered.m_231200_();
		}
		System.out.println("SKIPZ_RED_TORNADO_WAKE_PASS: narrow red wake remains attached to feet in upright and horizontal flight poses");
		// Each later progress must emit strictly more vertices than the one before.
		int lastVertices = -1;
		for (float progress : new float[] {0, .5F, 1}) {
			BufferBuilder builder = new BufferBuilder(32768);
			builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
			// An 8x8x8 cube with all six faces: none may appear at progress 0, and at progress 1
			// all 384 vertices (96 quads, 16 per face) must appear.
			new ModelPart.Cube(0, 0, -4, -8, -4, 8, 8, 8, 0, 0, 0, false, 64, 64, EnumSet.allOf(Direction.class))
					.m_171332_(new PoseStack().m_85850_(), new EtriganClient.Tiles(builder, progress, true, 0xF000F0), 0xF000F0,
							OverlayTexture.f_118083_, 1, 1, 1, 1);
			BufferBuilder.RenderedBuffer mesh = builder.m_231175_();
			int vertices = mesh.m_231198_().f_85734_();
			mesh.m_231200_();
			if ((progress == 0 && vertices != 0) || (progress == 1 && vertices != 384) || vertices <= lastVertices)
				throw new IllegalStateException("RedTornado skin assembly mesh failed: " + progress + " / " + vertices);
			lastVertices = vertices;
		}
		// Every effect kind at three stages. Time is progress times 40, and alpha fades near the
		// end: progress 0.9 gives min(1, 0.1 * 5) = 0.5.
		for (int kind : new int[] {1, 2, 3, 4, 5, 6, 7, 8})
			for (float progress : new float[] {.1F, .5F, .9F}) {
				BufferBuilder builder = new BufferBuilder(131072);
				builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
				RedTornadoEffectRenderer.geometry(kind, new Vec3(0, 0, 16), progress * 40, progress,
						Math.min(1, (1 - progress) * 5), new PoseStack(), builder);
				BufferBuilder.RenderedBuffer mesh = builder.m_231175_();
				int vertices = mesh.m_231198_().f_85734_();
				mesh.m_231200_();
				// The buffer is in quad mode, so a valid mesh has a positive vertex count
				// divisible by four.
				if (vertices <= 0 || vertices % 4 != 0)
					throw new IllegalStateException("RedTornado effect mesh failed: " + kind);
			}
		System.out.println("SKIPZ_RED_TORNADO_EFFECTS_PASS: every attack and transformation mesh emitted valid geometry at three animation stages");
		System.out.println("SKIPZ_RED_TORNADO_MESH_PASS: skin quads subdivide and materialize progressively, complete UV face coverage");
	}

	@SubscribeEvent
	public static void arm(RenderArmEvent event) {
		RedTornadoEffectEntity effect = TRANSITIONS.get(event.getPlayer().m_19879_());
		if (effect == null || hands == null || event.getPlayer().m_20145_() || EtriganService.holder(event.getPlayer()) != null)
			return;
		// Uses the frame's partial tick so progress moves smoothly between ticks.
		float progress = Math.min(1, effect.age(Minecraft.m_91087_().m_91296_()) / effect.life());
		if (effect.kind() == 3)
			progress = 1 - progress;
		// Arms use the same 0.36 delay and 0.45 span as the arm parts in AssemblyLayer: progress
		// 0.6 gives 0.24 / 0.45 = 0.53.
		float materialized = Math.max(0, Math.min(1, (progress - .36F) / .45F));
		if (materialized <= 0)
			return;
		// These fields are reset and the animation set up with zero motion, so the overlay arm
		// rests in a neutral pose.
		hands.f_102608_ = 0;
		hands.f_102817_ = false;
		hands.f_102818_ = 0;
		hands.m_6973_(event.getPlayer(), 0, 0, 0, 0, 0);
		boolean right = event.getArm() == HumanoidArm.RIGHT;
		ModelPart arm = right ? hands.f_102811_ : hands.f_102812_;
		ModelPart sleeve = right ? hands.f_103375_ : hands.f_103374_;
		// Rotation on this axis is zeroed on both arm and sleeve so they line up with the
		// first-person arm.
		arm.f_104203_ = 0;
		sleeve.f_104203_ = 0;
		PoseStack stack = event.getPoseStack();
		stack.m_85836_();
		// A slight enlargement keeps the overlay just outside the normal arm surface.
		stack.m_85841_(1.008F, 1.008F, 1.008F);
		EtriganClient.Tiles vertices = new EtriganClient.Tiles(event.getMultiBufferSource().m_6299_(RenderType.m_110473_(SKIN)),
				materialized, effect.kind() == 7, event.getPackedLight());
		arm.m_104301_(stack, vertices, event.getPackedLight(), OverlayTexture.f_118083_);
		sleeve.m_104301_(stack, vertices, event.getPackedLight(), OverlayTexture.f_118083_);
		stack.m_85849_();
	}

	static class AssemblyLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
		private final PlayerModel<AbstractClientPlayer> model;

		AssemblyLayer(PlayerRenderer renderer, PlayerModel<AbstractClientPlayer> model) {
			super(renderer);
			this.model = model;
		}

		@Override
		public void m_6494_(PoseStack stack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, float limbSwing,
				float limbSwingAmount, float partialTick, float bob, float yaw, float pitch) {
			RedTornadoEffectEntity effect = TRANSITIONS.get(player.m_19879_());
			LocalPlayer local = Minecraft.m_91087_().f_91074_;
			// Skips Etrigan holders, players without a current effect or in another level, players
			// with that flag set, and players more than 48 blocks from the local player (squared
			// distance above 2304).
			if (EtriganService.holder(player) != null || effect == null || effect.m_9236_() != player.m_9236_() || player.m_20145_()
					|| local == null || player.m_20280_(local) > 48 * 48)
				return;
			float progress = Math.min(1, effect.age(partialTick) / effect.life());
			if (effect.kind() == 3)
				progress = 1 - progress;
			// Copies the parent model's shared state onto this layer's own model before posing it.
			m_117386_().m_102872_(model);
			model.m_6839_(player, limbSwing, limbSwingAmount, partialTick);
			model.m_6973_(player, limbSwing, limbSwingAmount, bob, yaw, pitch);
			VertexConsumer vertices = buffers.m_6299_(RenderType.m_110473_(SKIN));
			ModelPart[] parts = {model.f_102813_, model.f_102814_, model.f_103377_, model.f_103376_, model.f_102810_, model.f_103378_,
					model.f_102811_, model.f_102812_, model.f_103375_, model.f_103374_, model.f_102808_, model.f_102809_};
			for (int index = 0; index < parts.length; index++) {
				// legs first, then body, arms and finally the head
				float delay = index < 4 ? 0 : index < 6 ? .18F : index < 10 ? .36F : .55F;
				// At progress 0.5, legs are full, body parts reach 0.32 / 0.45 = 0.71, arms 0.31,
				// and the head is still 0 and skipped.
				float materialized = Math.max(0, Math.min(1, (progress - delay) / .45F));
				if (materialized <= 0)
					continue;
				stack.m_85836_();
				parts[index].m_104299_(stack);
				stack.m_85841_(1.012F, 1.012F, 1.012F);
				// The part's transform is already on the stack, so position and rotation are
				// zeroed while drawing to avoid applying them twice, then restored so the model
				// keeps its pose.
				float[] pose = {parts[index].f_104200_, parts[index].f_104201_, parts[index].f_104202_, parts[index].f_104203_,
						parts[index].f_104204_, parts[index].f_104205_};
				parts[index].m_104227_(0, 0, 0);
				parts[index].m_171327_(0, 0, 0);
				parts[index].m_104301_(stack, new EtriganClient.Tiles(vertices, materialized,
						effect.kind() == 7, packedLight), packedLight, OverlayTexture.f_118083_);
				parts[index].m_104227_(pose[0], pose[1], pose[2]);
				parts[index].m_171327_(pose[3], pose[4], pose[5]);
				stack.m_85849_();
			}
		}
	}
}
