/*
 * Keeps client-side clay-form state per player UUID and uses it to change how players, arms and
 * effects are drawn. state() and effect() take ClayfaceNetwork records and fill
 * ClayfaceService.CLIENT, FACES, PROFILE_IDS, FX and RESIZED, and they call prepare() first so
 * caches tied to an older level are dropped. Render handlers read those caches: player() swaps in
 * a ClayRenderer for forms 2 and up, SkinSlip and WeaponLayer add overlays, arm() and hand()
 * change the first-person view, and render() draws FX. tick() advances clock, which times every FX
 * entry and paces the purge of absent players.
 */
package net.milator.client;

import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.ClayfaceNetwork;
import net.milator.ClayfaceService;
import net.milator.DeadmanGhost;
import net.milator.DeadmanService;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class ClayfaceClient {
	/**
	 * Held as Object and compared by reference in prepare(), so any new level instance counts as a
	 * change.
	 */
	static Object world;
	/**
	 * Client tick counter that FX start times and ages are measured against; reset to 0 on a level
	 * change.
	 */
	static int clock;
	/**
	 * Re-entry guard for player(), set only while a ClayRenderer is drawing.
	 */
	static boolean rendering;
	/**
	 * Keyed by skin name plus the form digit "2" or "3", e.g. "slim3".
	 */
	static final Map<String, ClayRenderer> RENDERERS = new HashMap<>();
	static final Map<UUID, ShapeshiftClient.Face> FACES = new HashMap<>();
	static final Map<UUID, UUID> PROFILE_IDS = new HashMap<>();
	static final List<Visual> FX = new ArrayList<>();
	/**
	 * start is the clock value when the effect arrived.
	 */
	record Visual(ClayfaceNetwork.Effect e, int start) {}
	/**
	 * Players whose m_6210_ call has already been made for their current form.
	 */
	static final Set<UUID> RESIZED = new HashSet<>();
	/**
	 * Shared by arm() only: LEAK for form below 2, SLUMP for form 2 and up.
	 */
	static final ClayModel LEAK = new ClayModel(1, false), SLUMP = new ClayModel(2, false);

	// Drops all cached client state whenever the level instance changes.
	static void prepare() {
		var level = Minecraft.m_91087_().f_91073_;
		if (world != level) {
			ClayfaceService.CLIENT.clear();
			FACES.clear();
			PROFILE_IDS.clear();
			FX.clear();
			RESIZED.clear();
			clock = 0;
			world = level;
		}
	}

	public static ShapeshiftClient.Face face(UUID uuid) {
		return FACES.get(uuid);
	}

	public static void state(ClayfaceNetwork.State s) {
		prepare();
		// A null tag is treated like an empty one, which removes all cached data for that player.
		var data = s.data() == null ? new CompoundTag() : s.data();
		var old = ClayfaceService.CLIENT.get(s.player());
		if (data.m_128456_()) {
			ClayfaceService.CLIENT.remove(s.player());
			FACES.remove(s.player());
			PROFILE_IDS.remove(s.player());
		} else {
			ClayfaceService.CLIENT.put(s.player(), data);
			if (data.m_128451_("form") == 1 && data.m_128441_("face") && !data.m_128469_("face").m_128456_()) {
				var profile = NbtUtils.m_129228_(data.m_128469_("face"));
				// Comparing against the cached profile id stops repeated state messages with the
				// same face from starting a new skin fetch.
				if (profile != null && profile.getId() != null && !profile.getId().equals(PROFILE_IDS.get(s.player()))) {
					PROFILE_IDS.put(s.player(), profile.getId());
					var face = new ShapeshiftClient.Face(profile.getId());
					FACES.put(s.player(), face);
					Minecraft.m_91087_().m_91109_().m_118817_(profile, (type, loc, tex) -> {
						if (type == MinecraftProfileTexture.Type.SKIN) {
							// The skin callback is handed to Minecraft.execute before it touches
							// FACES; the identity check keeps a late callback for a replaced face
							// from overwriting the newer one.
							Minecraft.m_91087_().execute(() -> {
								if (FACES.get(s.player()) == face) {
									face.skin = loc;
									// Any model metadata other than "slim", including none,
									// becomes "default".
									face.model = "slim".equals(tex.getMetadata("model")) ? "slim" : "default";
								}
							});
						}
					}, true);
				}
			} else {
				FACES.remove(s.player());
				PROFILE_IDS.remove(s.player());
			}
		}
		// Runs on the first state for a player or when "form" changes. If the player entity is
		// found now it is marked in RESIZED so tick() will not call m_6210_ again; otherwise
		// tick() calls it once the entity appears.
		if (old == null || old.m_128451_("form") != data.m_128451_("form")) {
			RESIZED.remove(s.player());
			var level = Minecraft.m_91087_().f_91073_;
			if (level != null) {
				var e = level.m_46003_(s.player());
				if (e != null) {
					e.m_6210_();
					RESIZED.add(s.player());
				}
			}
		}
	}

	public static void effect(ClayfaceNetwork.Effect effect) {
		prepare();
		if (effect.kind().equals("release")) {
			// A "release" only removes "smother" visuals on the same target and is never stored
			// itself.
			FX.removeIf(v -> v.e.target() == effect.target() && v.e.kind().equals("smother"));
			return;
		}
		// Effects outside 1 to 100 ticks are dropped. Once 80 are held, the oldest (index 0, since
		// add appends) is evicted, so the 81st arrival removes the first.
		if (effect.ticks() < 1 || effect.ticks() > 100) return;
		if (FX.size() >= 80) FX.remove(0);
		FX.add(new Visual(effect, clock));
	}

	static CompoundTag state(AbstractClientPlayer p) {
		// A fresh tag is returned for unknown players, so callers can read keys without null
		// checks.
		return ClayfaceService.CLIENT.getOrDefault(p.m_20148_(), new CompoundTag());
	}

	public static void layers(EntityRenderersEvent.AddLayers event) {
		for (var skin : event.getSkins()) {
			var slim = skin.equals("slim");
			// Two renderers per skin, for forms 2 and 3; form 3 gets its own ClayModel and the
			// separate scaling in m_7546_.
			RENDERERS.put(skin + "2", new ClayRenderer(event.getContext(), slim, 2));
			RENDERERS.put(skin + "3", new ClayRenderer(event.getContext(), slim, 3));
			PlayerRenderer renderer = event.getSkin(skin);
			if (renderer != null) renderer.m_115326_(new SkinSlip(renderer, slim));
		}
	}

	static final class ClayRenderer extends PlayerRenderer {
		final int form;
		ClayRenderer(EntityRendererProvider.Context ctx, boolean slim, int form) {
			super(ctx, slim);
			this.form = form;
			this.f_115290_ = new ClayModel(form, slim);
			f_115291_.clear();
			m_115326_(new WeaponLayer(this));
		}

		@Override
		public ResourceLocation m_5478_(AbstractClientPlayer player) {
			return state(player).m_128471_("hard") ? ClayModel.DRY : ClayModel.TEXTURE;
		}

		protected RenderType getRenderType(AbstractClientPlayer p, boolean solid, boolean trans, boolean glow) {
			// Checked in order solid, trans, glow; null when none is set.
			return solid ? RenderType.m_110458_(m_5478_(p)) : trans ? RenderType.m_110473_(m_5478_(p)) : glow ? RenderType.m_110491_(m_5478_(p)) : null;
		}

		@Override
		protected void m_7546_(AbstractClientPlayer p, PoseStack pose, float partial) {
			// A ClayfaceService form of 4 scales by 1.5, the form-2 renderer by 1.18, anything
			// else by .9375; the form-3 renderer ignores s and squeezes width and depth to 0.64.
			var s = ClayfaceService.form(p) == 4 ? 1.5f : form == 2 ? 1.18f : .9375f;
			if (form == 3) pose.m_85841_(0.64f, 0.9375f, 0.64f);
			else pose.m_85841_(s, s, s);
		}

		@Override
		protected RenderType m_7225_(AbstractClientPlayer e, boolean solid, boolean trans, boolean glow) {
			return getRenderType(e, solid, trans, glow);
		}
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void player(RenderPlayerEvent.Pre event) {
		// ClayRenderer is itself a PlayerRenderer, so its m_7392_ call raises this event again;
		// the flag makes that nested call return, and the finally block clears it even if
		// rendering throws.
		if (rendering || event.isCanceled()) return;
		var player = (AbstractClientPlayer) event.getEntity();
		var form = ClayfaceService.form(player);
		// Form 1 keeps the normal renderer and is handled by SkinSlip instead.
		if (form < 2 || player.m_5833_() || DeadmanGhost.active(player) || DeadmanService.possessing(player)) return;
		// Any form other than 3 (including 4) uses the "2" renderer.
		var renderer = RENDERERS.get(player.m_108564_() + (form == 3 ? "3" : "2"));
		if (renderer == null) return;
		event.setCanceled(true);
		rendering = true;
		try {
			renderer.m_7392_(player, player.m_146908_(), event.getPartialTick(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
		} finally {
			rendering = false;
		}
	}

	static final class SkinSlip extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
		final ClayModel leak;
		SkinSlip(PlayerRenderer renderer, boolean slim) { super(renderer); this.leak = new ClayModel(1, slim); }
		@Override
		public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p, float a, float b, float partial, float age, float h, float x) {
			var d = state(p);
			// Only form-1 players get this layer's output.
			if (d.m_128456_() || d.m_128451_("form") != 1 || p.m_20145_() || p.m_5833_() || DeadmanGhost.active(p)) return;
			var model = m_117386_();
			if (d.m_128451_("slip") > 0) {
				// leak is brought in line with the renderer's model before slip() runs, so slip's
				// changes are applied to the current pose and not overwritten by the copy.
				model.m_102872_(leak);
				leak.f_102808_.m_104315_(model.f_102808_);
				leak.f_102810_.m_104315_(model.f_102810_);
				leak.f_102811_.m_104315_(model.f_102811_);
				leak.f_102812_.m_104315_(model.f_102812_);
				leak.f_102813_.m_104315_(model.f_102813_);
				leak.f_102814_.m_104315_(model.f_102814_);
				leak.f_102610_ = false;
				leak.slip(d.m_128451_("slip"), age);
				leak.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(ClayModel.TEXTURE)), light, OverlayTexture.f_118083_, 1, 1, 1, 1);
			}
			// Drawn even when "slip" is 0, as long as form is 1.
			weapon(model, p, pose, buffers, light, d);
		}
	}

	static final class WeaponLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
		WeaponLayer(PlayerRenderer renderer) { super(renderer); }
		@Override
		public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer p, float a, float b, float partial, float age, float h, float x) {
			// Attached only to ClayRenderer, so this covers forms 2 and up.
			if (!p.m_20145_()) weapon(m_117386_(), p, pose, buffers, light, state(p));
		}
	}

	static void weapon(PlayerModel<AbstractClientPlayer> model, AbstractClientPlayer p, PoseStack pose, MultiBufferSource buffers, int light, CompoundTag d) {
		int weapon = d.m_128451_("weapon");
		// Only weapons 1 to 3 are drawn, only when m_41619_ holds for the main-hand item, and
		// never for form 3.
		if (weapon < 1 || weapon > 3 || !p.m_21205_().m_41619_() || d.m_128451_("form") == 3) return;
		var arm = p.m_5737_() == net.minecraft.world.entity.HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
		// The push/pop pair keeps the arm and 0.5 offset from leaking into later drawing.
		pose.m_85836_();
		arm.m_104299_(pose);
		pose.m_85837_(0, 0.5, 0);
		ClayProps.part(weapon == 1 ? "club" : weapon == 2 ? "cleaver" : "fingers").m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(d.m_128471_("hard") ? ClayModel.DRY : ClayModel.TEXTURE)), light, OverlayTexture.f_118083_);
		pose.m_85849_();
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void arm(RenderArmEvent event) {
		if (event.isCanceled()) return;
		var player = event.getPlayer();
		var d = state(player);
		if (d.m_128456_() || player.m_20145_() || DeadmanGhost.active(player)) return;
		// form here is a flag: 1 when the stored form is 2 or more, else 0.
		int form = d.m_128451_("form") >= 2 ? 1 : 0;
		// Form 3 hides the first-person arm entirely.
		if (d.m_128451_("form") == 3) {
			event.setCanceled(true);
			return;
		}
		// Form below 2 with no slip and no weapon leaves the arm to the normal renderer.
		if (form == 0 && d.m_128451_("slip") == 0 && d.m_128451_("weapon") == 0) return;
		var model = form == 0 ? LEAK : SLUMP;
		model.f_102610_ = false;
		// slip() is given clock, not a partial-tick age, so the arm's look changes once per client
		// tick.
		model.slip(d.m_128451_("slip"), clock);
		var arm = event.getArm() == net.minecraft.world.entity.HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
		// These fields are zeroed after slip() so the arm is drawn from the same fixed values
		// every frame.
		arm.f_104203_ = 0;
		arm.f_104204_ = 0;
		arm.f_104205_ = 0;
		arm.f_104207_ = true;
		// When not canceled (form 0, slip above 0, no weapon), the LEAK arm is drawn on top of the
		// normal arm. With a weapon, the normal arm is replaced by SLUMP's.
		if (form != 0 || d.m_128451_("weapon") > 0) {
			event.setCanceled(true);
			if (form == 0) arm = event.getArm() == net.minecraft.world.entity.HumanoidArm.RIGHT ? SLUMP.f_102811_ : SLUMP.f_102812_;
		}
		arm.m_104301_(event.getPoseStack(), event.getMultiBufferSource().m_6299_(RenderType.m_110458_(d.m_128471_("hard") ? ClayModel.DRY : ClayModel.TEXTURE)), event.getPackedLight(), OverlayTexture.f_118083_);
		// The weapon goes only on the main arm, under the same m_41619_ condition as weapon().
		if (event.getArm() == player.m_5737_() && player.m_21205_().m_41619_()) {
			var pose = event.getPoseStack();
			pose.m_85836_();
			arm.m_104299_(pose);
			pose.m_85837_(0, 0.5, 0);
			int weapon = d.m_128451_("weapon");
			if (weapon > 0 && weapon <= 3) ClayProps.part(weapon == 1 ? "club" : weapon == 2 ? "cleaver" : "fingers").m_104301_(pose, event.getMultiBufferSource().m_6299_(RenderType.m_110458_(d.m_128471_("hard") ? ClayModel.DRY : ClayModel.TEXTURE)), event.getPackedLight(), OverlayTexture.f_118083_);
			pose.m_85849_();
		}
	}

	@SubscribeEvent
	public static void hand(RenderHandEvent event) {
		var player = Minecraft.m_91087_().f_91074_;
		// Form 3 suppresses the whole first-person hand render for the local player.
		if (player != null && ClayfaceService.form(player) == 3) event.setCanceled(true);
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		prepare();
		var mc = Minecraft.m_91087_();
		// While this returns, clock stops, so FX ages freeze too.
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;
		clock++;
		// An effect with 20 ticks that started at clock 5 is removed once clock reaches 25.
		FX.removeIf(v -> clock - v.start >= v.e.ticks());
		// The keys are copied so entries can be removed from ClayfaceService.CLIENT inside the
		// loop.
		for (var id : List.copyOf(ClayfaceService.CLIENT.keySet())) {
			var e = mc.f_91073_.m_46003_(id);
			// RESIZED.add is true only the first time, so m_6210_ runs once per player until the
			// entry is cleared.
			if (e != null && RESIZED.add(id)) e.m_6210_();
			// Players the level lookup returns null for are purged only every 20 ticks.
			if (e == null && clock % 20 == 0) {
				FACES.remove(id);
				PROFILE_IDS.remove(id);
				RESIZED.remove(id);
				ClayfaceService.CLIENT.remove(id);
			}
		}
	}

	@SubscribeEvent
	public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
		var player = Minecraft.m_91087_().f_91074_;
		if (player == null || !player.m_21205_().m_41619_() || !event.isAttack() || Minecraft.m_91087_().f_91080_ != null) return;
		var d = state(player);
		// With a weapon outside form 3, an attack with m_41619_ true for the main hand is
		// canceled, with no swing, and the string "clayface strike" is passed to f_108617_
		// instead.
		if (d.m_128451_("weapon") > 0 && d.m_128451_("form") != 3) {
			event.setCanceled(true);
			event.setSwingHand(false);
			player.f_108617_.m_246623_("clayface strike");
		}
	}

	@SubscribeEvent
	public static void overlay(RenderGuiEvent.Post event) {
		var mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || mc.f_91080_ != null) return;
		boolean smother = FX.stream().anyMatch(v -> v.e.target() == mc.f_91074_.m_19879_() && v.e.kind().equals("smother"));
		int env = state(mc.f_91074_).m_128451_("slip");
		// Drawn while the local player is a smother target or "slip" is 2 or more.
		if (!smother && env < 2) return;
		var gfx = event.getGuiGraphics();
		int w = mc.m_91268_().m_85445_(), h = mc.m_91268_().m_85446_();
		for (int x = 0; x < 16; x++) {
			// Sixteen columns with heights waving per column: smother ranges about 8 to 20 pixels,
			// the slip band about 1 to 5.
			int height = smother ? 14 + (int) (Math.sin(clock * 0.06 + x) * 6) : 3 + (int) (Math.sin(clock * 0.05 + x) * 2);
			int color = smother ? 0x854E351F : 0x424E351F;
			// The +1 widens each column past integer rounding; with w = 1000, column 0 ends at 63
			// while column 1 starts at 62, so no gaps show.
			gfx.m_280509_(x * w / 16, h - height, (x + 1) * w / 16 + 1, h, color);
			if (smother) gfx.m_280509_(x * w / 16, 0, (x + 1) * w / 16 + 1, height, color);
		}
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		var mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;
		var camera = event.getCamera().m_90583_();
		var buffers = mc.m_91269_().m_110104_();
		for (var visual : FX) {
			var e = visual.e;
			// Effects whose start is more than 96 * 96 by m_82557_ from the camera are skipped.
			if (e.start().m_82557_(camera) > 96 * 96) continue;
			float t = clock - visual.start + event.getPartialTick();
			var target = mc.f_91073_.m_6815_(e.target());
			var owner = mc.f_91073_.m_6815_(e.owner());
			// Endpoints follow live entities when the id lookup finds them, and otherwise use the
			// stored positions; the start is raised by 0.7 of m_20206_.
			var end = target == null ? e.end() : target.m_20318_(event.getPartialTick());
			var start = owner == null ? e.start() : owner.m_20318_(event.getPartialTick()).m_82520_(0, owner.m_20206_() * .7, 0);
			// alpha fades over the last 8 ticks: with 40 ticks and t = 36 it is 0.5.
			draw(e.kind(), start, end, camera, event.getPoseStack(), buffers, t, Math.min(1, (e.ticks() - t) / 8));
		}
		buffers.m_109911_();
	}

	static void draw(String kind, Vec3 start, Vec3 end, Vec3 camera, PoseStack pose, MultiBufferSource buffers, float age, float alpha) {
		// There is no return in this branch, so tendril and imprint also reach the chunk loop
		// below.
		if (kind.equals("tendril") || kind.equals("imprint")) {
			var consumer = buffers.m_6299_(YakaTrailRenderType.LINE);
			for (int i = 0; i < 14; i++) {
				var a = i / 14.0;
				var b = (i + 1) / 14.0;
				// Fourteen segments sag below the straight path by sin(a·π)·0.18, deepest (0.18)
				// at the midpoint; tendrils are thicker (0.065) than imprints (0.023).
				line(consumer, pose, start.m_165921_(end, a).m_82520_(0, -Math.sin(a * Math.PI) * 0.18, 0), start.m_165921_(end, b).m_82520_(0, -Math.sin(b * Math.PI) * 0.18, 0), camera, kind.equals("tendril") ? 0.065 : 0.023, alpha);
			}
		}
		if (kind.equals("smother") || kind.equals("hands")) {
			for (int i = 0; i < 4; i++) {
				// Four hands a quarter turn apart, offset by 0.4 rad, on a 0.55 ring around end.
				double a = Math.PI * i / 2 + 0.4;
				pose.m_85836_();
				pose.m_85837_(end.f_82479_ - camera.f_82479_ + Math.cos(a) * 0.55, end.f_82480_ - camera.f_82480_, end.f_82481_ - camera.f_82481_ + Math.sin(a) * 0.55);
				pose.m_252781_(Axis.f_252436_.m_252961_((float) -a));
				// Negative y scale grows over the first 8 ticks and never drops below .15 of full:
				// at age 4 and alpha 1 it is -0.5.
				pose.m_85841_(1, -Math.min(1, age / 8) * Math.max(.15f, alpha), 1);
				ClayProps.part("hand").m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(ClayModel.TEXTURE)), 0xf000f0, OverlayTexture.f_118083_);
				pose.m_85849_();
			}
			return;
		}
		for (int i = 0; i < 7; i++) {
			double a = i * Math.PI * 2 / 7;
			// Ring radius grows 0.025 per tick up to 0.9, reached at age 36; i % 3 stacks the
			// chunks at heights 0, .27 and .54, each bobbing by up to .08.
			double r = Math.min(.9, age * .025);
			var p = end.m_82520_(Math.sin(a) * r, i % 3 * .27 + Math.sin(age * .08 + i) * .08, Math.cos(a) * r);
			// absorb pulls each chunk back toward end, fully there by age 18.
			if (kind.equals("absorb")) p = p.m_165921_(end, Math.min(1, age / 18));
			pose.m_85836_();
			pose.m_85837_(p.f_82479_ - camera.f_82479_, p.f_82480_ - camera.f_82480_, p.f_82481_ - camera.f_82481_);
			float s = (kind.equals("rupture") ? .7f : .4f) * Math.max(0, alpha);
			pose.m_85841_(s, -s, s);
			pose.m_252781_(Axis.f_252436_.m_252977_(i * 70 + age * 4));
			ClayProps.part("chunk").m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(ClayModel.TEXTURE)), 0xf000f0, OverlayTexture.f_118083_);
			pose.m_85849_();
		}
	}

	// Draws a square tube between two points, relative to the camera.
	static void line(com.mojang.blaze3d.vertex.VertexConsumer consumer, PoseStack pose, Vec3 a, Vec3 b, Vec3 camera, double r, float alpha) {
		a = a.m_82546_(camera);
		b = b.m_82546_(camera);
		var forward = b.m_82546_(a).m_82541_();
		// A near-vertical forward would nearly line up with the y helper, so the x axis is used
		// when |y| > .9. side has length r, and up, the cross product of a unit vector with a
		// perpendicular one, has length r too.
		var side = forward.m_82537_(Math.abs(forward.f_82480_) > .9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_().m_82490_(r);
		var up = forward.m_82537_(side);
		var offsets = new Vec3[] {side.m_82549_(up), side.m_82546_(up), side.m_82490_(-1).m_82546_(up), side.m_82490_(-1).m_82549_(up)};
		// Each of the four faces is one quad, two vertices from a's corners and two from b's, in
		// matching corner order.
		for (int i = 0; i < 4; i++) for (var p : List.of(a.m_82549_(offsets[i]), a.m_82549_(offsets[(i + 1) % 4]), b.m_82549_(offsets[(i + 1) % 4]), b.m_82549_(offsets[i]))) {
			consumer.m_252986_(pose.m_85850_().m_252922_(), (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_85950_(.42f, .27f, .13f, Math.max(0, alpha)).m_5752_();
		}
	}
}
