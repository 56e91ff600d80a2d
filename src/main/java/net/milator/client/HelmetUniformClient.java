/*
 * Keeps the wearer's own skin visible under helmets and hides only the head-overlay part.
 * equipped() counts a player as helmeted when the head slot holds the Loki helmet, when the Fate,
 * Nova or Yondu service reports it, or when the Peacemaker variant string is non-empty. mask() and
 * hideOriginalParts() apply that decision to the vanilla player model and to the Palladium part
 * result, and both do nothing while ghost rendering is active. smoke() checks the rule on both
 * arm-width models.
 */
package net.milator.client;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.milator.FateService;
import net.milator.NovaService;
import net.milator.PeacemakerService;
import net.milator.SidewaysMod;
import net.milator.YonduService;
import net.threetag.palladium.entity.BodyPart;

public final class HelmetUniformClient {
	private HelmetUniformClient() {}

	static boolean equipped(AbstractClientPlayer player) {
		return player.m_6844_(EquipmentSlot.HEAD).m_150930_(SidewaysMod.LOKI_HELMET.get())
			|| FateService.equipped(player) || NovaService.equipped(player)
			|| YonduService.equipped(player)
			|| !PeacemakerService.variant(player).isEmpty();
	}

	public static void mask(
		PlayerRenderer renderer,
		net.minecraft.client.player.AbstractClientPlayer player
	) {
		if (!DeadmanClient.ghostRendering && equipped(player)) renderer.m_7200_().f_102809_.f_104207_ = false;
	}

	public static void hideOriginalParts(LivingEntity entity, BodyPart.ModifiedBodyPartResult result) {
		if (!DeadmanClient.ghostRendering && entity instanceof AbstractClientPlayer player)
			hideHeadOverlay(equipped(player), result);
	}

	static void hideHeadOverlay(boolean equipped, BodyPart.ModifiedBodyPartResult result) {
		// A null result is ignored, so callers without a Palladium result get a no-op.
		if (equipped && result != null) result.hide(BodyPart.HEAD_OVERLAY);
	}

	public static void smoke(EntityRenderersEvent.AddLayers event) {
		for (boolean slim : new boolean[] { false, true }) {
			PlayerModel model = new PlayerModel(
				event.getContext().m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_),
				slim
			);
			for (boolean equipped : new boolean[] { true, false }) {
				// Every part is reset to visible before each case, so none of the four slim/wide
				// and equipped/unequipped runs can carry over visibility from an earlier one.
				model.m_8009_(true);
				BodyPart.ModifiedBodyPartResult overlays = new BodyPart.ModifiedBodyPartResult();
				hideHeadOverlay(equipped, overlays);
				BodyPart.hideHiddenOrRemovedParts(model, null, overlays);
				// Passes only when the one part compared with equipped is hidden exactly in the
				// equipped case and every other listed part stays visible.
				if (!model.f_102808_.f_104207_ || model.f_102809_.f_104207_ == equipped
					|| !model.f_102810_.f_104207_ || !model.f_103378_.f_104207_
					|| !model.f_102812_.f_104207_ || !model.f_102811_.f_104207_
					|| !model.f_103374_.f_104207_ || !model.f_103375_.f_104207_
					|| !model.f_102814_.f_104207_ || !model.f_102813_.f_104207_
					|| !model.f_103376_.f_104207_
					|| !model.f_103377_.f_104207_)
					throw new IllegalStateException("Helmet must preserve the wearer's skin and body overlays");
			}
		}
		System.out.println("SKIPZ_HELMET_SKIN_PRESERVED_PASS: "
			+ "normal/slim original body and overlays retained; only head overlay hidden while helmet worn");
	}
}
