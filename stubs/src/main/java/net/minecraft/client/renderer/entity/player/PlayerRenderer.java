// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.entity.player.PlayerRenderer): only what is called.
// setModelProperties keeps the name and descriptor HelmetPlayerMixin injects into.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(context.m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim), 0.5F);
        // Only armour and a plain held-item layer are added; the game also adds cape, elytra,
        // arrow, head, parrot and other layers, with a player-specific held-item layer.
        m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.m_174023_(slim ? ModelLayers.f_171167_ : ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(slim ? ModelLayers.f_171168_ : ModelLayers.f_171165_)),
                context.m_266367_()));
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public void m_7392_(AbstractClientPlayer player, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        m_117818_(player);
        super.m_7392_(player, yaw, partialTick, pose, buffers, light);
    }

    /**
     * Unlike the game, skin-part visibility (hat, jacket, sleeves) and arm poses from held items
     * are not set here.
     */
    private void m_117818_(AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> model = m_7200_();
        if (player.m_5833_()) {
            model.m_8009_(false);
            model.f_102808_.f_104207_ = true;
            model.f_102809_.f_104207_ = true;
        } else {
            model.m_8009_(true);
            model.f_102817_ = player.m_20089_() == Pose.CROUCHING;
        }
    }

    @Override
    public Vec3 m_7860_(AbstractClientPlayer player, float partialTick) {
        return player.m_20089_() == Pose.CROUCHING ? new Vec3(0.0D, -0.125D, 0.0D) : super.m_7860_(player, partialTick);
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) {
        return player.m_108560_();
    }

    @Override
    protected void m_7546_(AbstractClientPlayer player, PoseStack pose, float partialTick) {
        pose.m_85841_(0.9375F, 0.9375F, 0.9375F);
    }

    private void renderHand(AbstractClientPlayer player, net.minecraft.client.model.geom.ModelPart arm, net.minecraft.client.model.geom.ModelPart sleeve) {
        m_117818_(player);
        arm.f_104203_ = 0.0F;
        sleeve.m_104315_(arm);
    }
}
