/*
 * Draws LoopEcho mobs as player figures, using the owner's skin and model variant when the owner
 * resolves to a client player, and otherwise a default skin keyed by the owner UUID or the echo's
 * own UUID. Before each frame it picks the normal or slim model and sets arm poses from the held
 * items and the echo's flag bits. Armor, held items and a layer of three tinted, jittering
 * translucent copies are added, and the vertical scale grows in over the echo's first ticks.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.milator.LoopEcho;

public final class LoopEchoRenderer extends MobRenderer<LoopEcho, PlayerModel<LoopEcho>> {
    /**
     * Captures the wide-arm model that the constructor passes to super, so m_7392_ can switch back
     * to it.
     */
    private final PlayerModel<LoopEcho> normal = f_115290_;
    private final PlayerModel<LoopEcho> slim;

    public LoopEchoRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.25F);
        slim = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
        m_115326_(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(context.m_174023_(ModelLayers.f_171165_)), context.m_266367_()));
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
        m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack stack, MultiBufferSource buffer, int light, LoopEcho echo, float swing,
                               float amount, float partial, float age, float yaw, float pitch) {
                // Fades in over 8 ticks and out over the last 12: at age 4 (partial 0) alpha is
                // 0.5, as it is 6 ticks before length. The result is clamped at 0 and scaled to at
                // most 0.15.
                float alpha = Math.min(1F, Math.min((echo.age() + partial) / 8F, (echo.length() - echo.age() - partial) / 12F));
                for (int i = 0; i < 3; i++) {
                    stack.m_85836_();
                    // The three copies are 2.094 rad apart in phase and each circles the body by
                    // 0.035 with a 0.012 vertical bob; copy i keeps its own colour channel at full
                    // and dims the other two.
                    double angle = age * 0.08D + i * 2.094D;
                    stack.m_85837_(Math.cos(angle) * 0.035D, Math.sin(angle * 0.7D) * 0.012D, Math.sin(angle) * 0.035D);
                    m_117386_().m_7695_(stack, buffer.m_6299_(RenderType.m_110473_(m_117347_(echo))),
                            0xF000F0, OverlayTexture.f_118083_, i == 0 ? 1F : 0.35F, i == 1 ? 1F : 0.4F,
                            i == 2 ? 1F : 0.65F, Math.max(0F, alpha) * 0.15F);
                    stack.m_85849_();
                }
            }
        });
    }

    private AbstractClientPlayer owner(LoopEcho echo) {
        // Returns null when the echo has no owner UUID or that UUID does not resolve to a client
        // player in the echo's level.
        return echo.m_21805_() != null && echo.m_9236_().m_46003_(echo.m_21805_()) instanceof AbstractClientPlayer player
                ? player : null;
    }

    @Override
    public ResourceLocation m_5478_(LoopEcho echo) {
        AbstractClientPlayer player = owner(echo);
        return player != null ? player.m_108560_()
                : DefaultPlayerSkin.m_118627_(echo.m_21805_() == null ? echo.m_20148_() : echo.m_21805_());
    }

    @Override
    public void m_7392_(LoopEcho echo, float yaw, float partial, PoseStack stack, MultiBufferSource buffer, int light) {
        AbstractClientPlayer player = owner(echo);
        // The model field is reassigned on every frame, because the same renderer draws echoes
        // whose owners use different model variants.
        this.f_115290_ = "slim".equals(player != null ? player.m_108564_() : DefaultPlayerSkin.m_118629_(echo.m_21805_() == null ? echo.m_20148_() : echo.m_21805_())) ? slim : normal;
        f_115290_.f_102817_ = (echo.flags() & 1) != 0;
        HumanoidModel.ArmPose held = echo.m_21205_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        HumanoidModel.ArmPose offhand = echo.m_21206_().m_41619_() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        // Flag bit 32 swaps the main-hand pose for one matching the item's use animation, with
        // ITEM for any other animation.
        if ((echo.flags() & 32) != 0) held = switch (echo.m_21205_().m_41780_()) {
            case BOW -> HumanoidModel.ArmPose.BOW_AND_ARROW;
            case BLOCK -> HumanoidModel.ArmPose.BLOCK;
            case SPEAR -> HumanoidModel.ArmPose.THROW_SPEAR;
            default -> HumanoidModel.ArmPose.ITEM;
        };
        // When m_21526_ is true, the two poses are assigned to the opposite arm fields.
        f_115290_.f_102816_ = echo.m_21526_() ? offhand : held;
        f_115290_.f_102815_ = echo.m_21526_() ? held : offhand;
        super.m_7392_(echo, yaw, partial, stack, buffer, light);
    }

    @Override
    protected boolean m_6512_(LoopEcho echo) {
        return false;
    }

    @Override
    protected void m_7546_(LoopEcho echo, PoseStack stack, float partial) {
        // Vertical scale grows from 0.02 to 1 over five ticks: age 2 with partial 0.5 gives 0.5,
        // and the 0.02 floor keeps the model from being flat at age 0.
        stack.m_85841_(1F, Math.max(0.02F, Math.min(1F, (echo.age() + partial) / 5F)), 1F);
    }
}
