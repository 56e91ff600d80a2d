/*
 * Draws a worn ring on a humanoid arm as a Curios item renderer. render applies the left or right
 * arm transform, skipping stacks that are not a TenRingItem, parents that are not humanoid models,
 * and rings that TenRingsClient reports as deployed. draw picks one of four fitted models from the
 * player's arm width and sleeve visibility. drawFitted offsets that model by ring slot and adds a
 * halo. models registers all four model ids so getModel can resolve them.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ModelEvent;
import net.milator.TenRingItem;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public final class TenRingRenderer implements ICurioRenderer {
    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slot, PoseStack pose,
        RenderLayerParent<T, M> parent, MultiBufferSource buffers, int light, float limbs, float swing,
        float partialTick, float age, float headYaw, float headPitch) {
        if (!(stack.m_41720_() instanceof TenRingItem ring) || !(parent.m_7200_() instanceof HumanoidModel<?> model) || TenRingsClient.deployed(slot.entity(), ring)) return;
        pose.m_85836_();
        (ring.left ? model.f_102812_ : model.f_102811_).m_104299_(pose);
        draw(stack, ring, slot.entity(), pose, buffers, light);
        pose.m_85849_();
    }

    static void draw(ItemStack stack, TenRingItem ring, LivingEntity entity, PoseStack pose, MultiBufferSource buffers, int light) {
        boolean slim = entity instanceof AbstractClientPlayer player && player.m_108564_().equals("slim");
        boolean sleeve = entity instanceof Player player && player.m_36170_(ring.left ? PlayerModelPart.LEFT_SLEEVE : PlayerModelPart.RIGHT_SLEEVE);
        drawFitted(stack, ring, slim, sleeve, pose, buffers, light);
    }

    static ResourceLocation modelId(boolean slim, boolean sleeve) {
        // For example, slim with a sleeve gives sbs:item/ten_ring_worn_slim_sleeve, and wide
        // without one gives sbs:item/ten_ring_worn_wide.
        return new ResourceLocation("sbs", "item/ten_ring_worn_" + (slim ? "slim" : "wide") + (sleeve ? "_sleeve" : ""));
    }

    static void drawFitted(ItemStack stack, TenRingItem ring, boolean slim, boolean sleeve, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Slim arms take a half-pixel side offset, wide arms a full pixel; each ring slot sits lower on the arm.
        double outward = (slim ? 0.5D : 1.0D) / 16.0D;
        // For a wide arm with ordinal 2, the offset is x = ±1/16 = 0.0625 (positive for the left
        // arm) and y = (5.65 + 1.88) / 16 ≈ 0.471.
        pose.m_85837_((ring.left ? 1 : -1) * outward, (5.65D + ring.ordinal * 0.94D) / 16.0D, 0);
        Minecraft client = Minecraft.m_91087_();
        BakedModel fitted = client.m_91304_().getModel(modelId(slim, sleeve));
        client.m_91291_().m_115143_(stack, ItemDisplayContext.NONE, false, pose, buffers, light, OverlayTexture.f_118083_, fitted);
        // The 0.7 scale is applied after the item is rendered, so it shrinks only the halo.
        pose.m_85841_(0.7F, 0.7F, 0.7F);
        TenRingsVisuals.halo(buffers.m_6299_(YakaTrailRenderType.LINE), pose,
            stack.m_41782_() && stack.m_41783_().m_128471_("sbs_rings_gold"),
            client.f_91073_ == null ? 0.0F : client.f_91073_.m_46467_());
        pose.m_85849_();
    }

    public static void models(ModelEvent.RegisterAdditional event) {
        for (boolean slim : new boolean[] { false, true }) {
            for (boolean sleeve : new boolean[] { false, true }) event.register(modelId(slim, sleeve));
        }
    }
}
