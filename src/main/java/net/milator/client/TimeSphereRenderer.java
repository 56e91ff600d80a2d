/*
 * Renders a TimeSphere entity with BoosterClient's sphere model, turned to the entity's yaw. A
 * wrecked sphere is also tilted 12 degrees and shows a SKEETS item 1.6 units above it, inside the
 * same tilted frame. Every push is matched by a pop, so the caller's pose stack is left unchanged.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.milator.SidewaysMod;
import net.milator.TimeSphere;

/// Renders the Time Sphere entity.
public final class TimeSphereRenderer extends EntityRenderer<TimeSphere> {
    public TimeSphereRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Gives the entity a shadow radius of 1.
        f_114477_ = 1;
    }

    @Override
    public ResourceLocation m_5478_(TimeSphere sphere) {
        return new ResourceLocation("sbs", "textures/item/skeets_brass.png");
    }

    @Override
    public void m_7392_(TimeSphere sphere, float yaw, float partial, PoseStack stack,
                        MultiBufferSource buffers, int light) {
        stack.m_85836_();
        // Turn the model to face along the sphere's yaw.
        stack.m_252781_(Axis.f_252436_.m_252977_(180 - sphere.m_146908_()));
        if (sphere.wreck()) {
            // Applied after the yaw turn, so the 12-degree tilt is relative to the direction the
            // sphere faces.
            stack.m_252781_(Axis.f_252403_.m_252977_(12));
        }
        BoosterClient.sphere(stack, buffers, light);
        if (sphere.wreck()) {
            stack.m_85836_();
            // The item uses full brightness 0xF000F0 instead of the passed light, and its own push
            // and pop keep the 1.6 lift off the outer frame.
            stack.m_85837_(0, 1.6D, 0);
            Minecraft.m_91087_().m_91291_().m_269128_(
                    new ItemStack((ItemLike) SidewaysMod.SKEETS.get()), ItemDisplayContext.NONE, 0xF000F0,
                    OverlayTexture.f_118083_, stack, buffers, sphere.m_9236_(), sphere.m_19879_());
            stack.m_85849_();
        }
        stack.m_85849_();
    }
}
