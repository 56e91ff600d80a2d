/*
 * Renders a LokiDouble as a player-shaped mob that takes on the look of its owner when the owner
 * is a client player in the same level. The skin and arm model come from that owner if found, and
 * otherwise from the default skin for the owner id, or for the entity's own UUID when there is no
 * owner id. Before each render the active model is switched between wide and slim, and the owner's
 * equipment is put on the double, so the armor layer shows it.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.milator.LokiDouble;

public final class LokiDoubleRenderer extends MobRenderer<LokiDouble, PlayerModel<LokiDouble>> {

    /**
     * Both models are kept so the active one can be chosen anew for each render.
     */
    private final PlayerModel<LokiDouble> normal;
    private final PlayerModel<LokiDouble> slim;

    public LokiDoubleRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.35F);
        // Keeps the wide model built in the super call, so the renderer can switch back to it
        // after a slim owner.
        normal = (PlayerModel<LokiDouble>) f_115290_;
        slim = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
        m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)),
                context.m_266367_()));
    }

    /**
     * Returns null when there is no owner id or the lookup does not yield a client player.
     */
    AbstractClientPlayer owner(LokiDouble entity) {
        return entity.ownerId() != null
                && entity.m_9236_().m_46003_(entity.ownerId()) instanceof AbstractClientPlayer player
                ? player : null;
    }

    @Override
    public ResourceLocation m_5478_(LokiDouble entity) {
        AbstractClientPlayer player = owner(entity);
        return player != null
                ? player.m_108560_()
                : DefaultPlayerSkin.m_118627_(
                        entity.ownerId() == null ? entity.m_20148_() : entity.ownerId());
    }

    @Override
    public void m_7392_(LokiDouble entity, float yaw, float frame, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        AbstractClientPlayer owner = owner(entity);
        // Uses the same fallback id as the texture lookup, so the skin and the arm model agree.
        String model = owner != null ? owner.m_108564_() : DefaultPlayerSkin.m_118629_(
                entity.ownerId() == null ? entity.m_20148_() : entity.ownerId());
        // Set on every call because one renderer serves all doubles, and a slim owner must not
        // leave the slim model in place for the next one.
        f_115290_ = "slim".equals(model) ? slim : normal;
        // The double mirrors the owner's current equipment.
        if (owner != null) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                entity.m_8061_(slot, owner.m_6844_(slot).m_41777_());
            }
        }
        super.m_7392_(entity, yaw, frame, pose, buffers, light);
    }
}
