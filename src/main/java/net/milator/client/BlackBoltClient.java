/*
 * Client-side effects for a wave ability. receive stores each incoming wave as a Pulse in a shared
 * deque capped at 48, stamped with the level's game time and two unit vectors perpendicular to its
 * axis. Each client tick drops expired pulses. The render stage draws every live pulse as several
 * wobbling rings travelling out along the axis, and the camera-angle event adds a delayed, fading
 * roll. Antenna is a player render layer that draws a small fork model on players holding the
 * power.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.BlackBoltFX;
import net.milator.BlackBoltPower;
import net.threetag.palladium.power.PowerManager;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class BlackBoltClient {
	/**
	 * right and up span the plane each ring is drawn in, and start is the game time that all age
	 * calculations count from.
	 */
	record Pulse(BlackBoltFX.Wave wave, long start, Vec3 right, Vec3 up) {
	}

	/**
	 * receive, tick, render and tremor all read this deque on the client thread; insertion order
	 * keeps the oldest pulse at the head.
	 */
	static final ArrayDeque<Pulse> pulses = new ArrayDeque<>();

	public static void receive(BlackBoltFX.Wave wave) {
		var level = Minecraft.m_91087_().f_91073_;
		if (level == null)
			return;
		var n = wave.axis();
		// Crossing with the Y axis degenerates when the axis is nearly vertical, so X is used once
		// |y| exceeds 0.95; for axis (0,1,0) right is (0,0,-1) and up is (1,0,0).
		var right = n.m_82537_(Math.abs(n.f_82480_) > .95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
		// Evicts the oldest pulse first, so no more than 48 are ever held.
		if (pulses.size() >= 48)
			pulses.removeFirst();
		pulses.addLast(new Pulse(wave, level.m_46467_(), right, right.m_82537_(n)));
		// One particle marks the point three units along the axis from the origin.
		var o = wave.origin().m_82549_(n.m_82490_(3));
		level.m_7107_(ParticleTypes.f_235902_, o.f_82479_, o.f_82480_, o.f_82481_, 0, 0, 0);
	}

	/**
	 * The wave front's largest coordinate moves 4 blocks per tick: axis (1,0,0) gives 4, while a
	 * diagonal (0.707,0.707,0) gives about 5.66 along the axis itself.
	 */
	private static double speed(Vec3 direction) {
		return 4 / Math.max(
				Math.abs(direction.f_82479_), Math.max(Math.abs(direction.f_82480_), Math.abs(direction.f_82481_)));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Clearing here keeps pulses from an old session from drawing or shaking the camera after
		// reconnecting.
		pulses.clear();
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		var level = Minecraft.m_91087_().f_91073_;
		if (event.phase != TickEvent.Phase.END)
			return;
		// A pulse is dropped when its start lies ahead of the current game time or it is more than
		// 42 ticks old; start 100 survives through time 142 and is removed at 143.
		if (level == null)
			pulses.clear();
		else
			pulses.removeIf(wave -> level.m_46467_() < wave.start
					|| level.m_46467_() - wave.start > 42L);
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// All rings share one buffer, which is flushed once after the loop.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || pulses.isEmpty())
			return;
		var mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null)
			return;
		var source = mc.m_91269_().m_110104_();
		var type = YakaTrailRenderType.LINE;
		var consumer = source.m_6299_(type);
		var camera = event.getCamera().m_90583_();
		for (var pulse : pulses) {
			var wave = pulse.wave;
			var power = wave.strength();
			// Adding the partial tick makes age fractional, so rings move smoothly between ticks.
			var age = mc.f_91073_.m_46467_() - pulse.start + event.getPartialTick();
			var front = (age + .2) * speed(wave.axis());
			// A higher ordinal gives more rings with wider spacing: ordinal 2 gives 6 rings 2.55
			// apart, so front 10 yields 10, 7.45, 4.9 and 2.35, and the last two, at or below
			// zero, are skipped.
			for (var k = 0; k < 4 + power.ordinal(); k++) {
				var distance = front - k * (1.25 + power.ordinal() * .65);
				if (distance <= 0 || distance > power.range + 5)
					continue;
				var radius = power.radius(distance) * (1 + k * .055);
				// Fades over the last 6 blocks before range+5 and dims each trailing ring by 9.5%;
				// with range 20 and distance 22 the first factor is 0.5.
				var alpha = (float) (Math.min(1, (power.range + 5 - distance) / 6) * (1 - k * .095));
				var center = wave.origin().m_82549_(wave.axis().m_82490_(distance));
				band(event.getPoseStack(), consumer, pulse, center, camera, radius, k, alpha, age);
			}
		}
		source.m_109912_(type);
	}

	private static void band(PoseStack pose, VertexConsumer consumer, Pulse pulse, Vec3 center, Vec3 camera,
			double radius, int depth, float alpha, double age) {
		// 49 points run from angle 0 to a full turn, so the last segment closes the ring.
		Vec3 previous = null;
		for (var step = 0; step <= 48; step++) {
			var angle = step * (Math.PI * 2 / 48);
			// Two drifting sine terms wobble the radius by up to about 5%, and the depth phase
			// keeps neighbouring rings from matching.
			var amount = radius
					* (1
							+ .035
									* Math.sin(angle * 5 + age * .35
											+ depth)
							+ .016 * Math.cos(angle * 9 - age * .3));
			var point = center.m_82549_(pulse.right.m_82490_(Math.cos(angle) * amount))
					.m_82549_(pulse.up.m_82490_(Math.sin(angle) * amount))
					.m_82549_(pulse.wave.axis().m_82490_(.07 * radius * Math.sin(angle * 3 + depth)));
			// The first two rings are solid; deeper rings skip three of every fifteen segments,
			// shifted by depth so the gaps don't line up.
			if (previous != null && (depth < 2 || (step + depth * 3) % 15 < 12)) {
				// A wide dim line goes first, then a narrower bright core drawn over it; only the
				// front ring's core is near-white.
				ScarletClient.line(pose, consumer, previous, point, camera, .10 + radius * .04, alpha * .82F, 0x34499E);
				ScarletClient.line(pose, consumer, previous, point, camera, .041 + radius * .014, alpha,
						depth == 0 ? 0xF5FFFF : 0x8BE9FF);
			}
			previous = point;
		}
	}

	@SubscribeEvent
	public static void tremor(ViewportEvent.ComputeCameraAngles event) {
		var mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || pulses.isEmpty())
			return;
		// A pulse reaches the camera distance/5 ticks after it started and rolls it for 8 ticks
		// with a linearly fading sine; influence falls to zero at range+16, so at distance 10 the
		// shake starts 2 ticks in.
		var now = mc.f_91073_.m_46467_() + event.getPartialTick();
		var roll = 0D;
		for (var pulse : pulses) {
			var distance = pulse.wave.origin().m_82554_(event.getCamera().m_90583_());
			var localAge = now - pulse.start - distance / 5;
			if (localAge >= 0 && localAge < 8) {
				var envelope = 1 - localAge / 8;
				var influence = Math.max(0, 1 - distance / (pulse.wave.strength().range + 16));
				roll += Math.sin(localAge * 2.1) * envelope * influence * (.18 + .28 * pulse.wave.strength().ordinal());
			}
		}
		// The summed roll of overlapping pulses is clamped to ±1.2 before it is scaled by the
		// client option value.
		roll = Math.max(-1.2, Math.min(1.2, roll));
		event.setRoll(event.getRoll() + (float) roll * ((Double) mc.f_91066_.m_231924_().m_231551_()).floatValue());
	}

	/**
	 * Adds one Antenna layer to each player skin renderer the event provides, skipping null
	 * renderers.
	 */
	public static void layers(EntityRenderersEvent.AddLayers event) {
		for (var skin : event.getSkins()) {
			PlayerRenderer renderer = event.getSkin(skin);
			if (renderer != null)
				renderer.m_115326_(new Antenna(renderer));
		}
	}

	static final class Antenna
			extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
		static final ResourceLocation METAL = new ResourceLocation("sbs",
				"textures/entity/black_bolt_resonator.png");
		private final ModelPart fork;

		Antenna(PlayerRenderer renderer) {
			super(renderer);
			var mesh = new MeshDefinition();
			var cubes = CubeListBuilder.m_171558_().m_171514_(0, 0)
					.m_171481_(-.65F, -8.5F, -4.9F, 1.3F, 2.4F, .7F)
					.m_171514_(0, 4)
					.m_171481_(-1.55F, -9F, -4.9F, 3.1F, .7F, .7F)
					.m_171514_(0, 7)
					.m_171481_(-1.55F, -11.5F, -4.9F, .65F, 2.6F, .7F)
					.m_171514_(4, 7)
					.m_171481_(.9F, -11.5F, -4.9F, .65F, 2.6F, .7F);
			mesh.m_171576_().m_171599_("fork", cubes, PartPose.f_171404_);
			// The part is baked once per renderer from a 16×16 texture layout and reused for every
			// player it draws.
			fork = LayerDefinition.m_171565_(mesh, 16, 16).m_171564_().m_171324_("fork");
		}

		@Override
		public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light,
				AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
				float partialTick, float age, float yaw, float pitch) {
			// Draws nothing when m_20145_ is true, or when the player has no power handler or no
			// holder under BlackBoltPower.ID.
			if (player.m_20145_()
					|| !PowerManager.getPowerHandler(player)
							.map(handler -> handler.getPowerHolders().containsKey(BlackBoltPower.ID))
							.orElse(false))
				return;
			// The push and pop keep the part transform from leaking into later layers.
			pose.m_85836_();
			// Applying the f_102808_ part's transform makes the fork move with that part.
			m_117386_().f_102808_.m_104299_(pose);
			fork.m_104301_(pose, buffer.m_6299_(RenderType.m_110458_(METAL)), light,
					OverlayTexture.f_118083_);
			pose.m_85849_();
		}
	}
}
