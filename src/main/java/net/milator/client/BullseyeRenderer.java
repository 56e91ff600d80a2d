/*
 * Draws a thrown projectile each frame as its item model, turned and spun by tick age. It also
 * draws a two-pass ribbon through the projectile's stored trail points with its interpolated
 * current position appended. The static item() and trail() helpers take everything they need as
 * parameters, so the preview can call them with its own poses and buffers.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.milator.BullseyeProjectile;

/** Renders the thrown item at its flight position plus a fading ribbon along its recent trail. */
public final class BullseyeRenderer extends EntityRenderer<BullseyeProjectile> {
    public BullseyeRenderer(EntityRendererProvider.Context ctx) { super(ctx); f_114477_ = 0.025f; }
    @Override public ResourceLocation m_5478_(BullseyeProjectile p) { return TextureAtlas.f_118259_; }

    /** Renders the stack's item model; shared by the entity renderer and the preview. */
    public static void item(PoseStack pose, MultiBufferSource buffers, ItemStack stack,
            float spin, boolean returning, boolean weapon, int light) {
        // The push here and the pop at the end bracket the rotations and scale, so the caller's
        // pose comes back unchanged.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(returning ? -30 : 30));
        // Spin turns 42 degrees per unit outbound and 34 the other way when returning, so a spin
        // of 10 outbound gives 420 degrees.
        pose.m_252781_(Axis.f_252403_.m_252977_(spin * (returning ? -34 : 42)));
        float scale = weapon ? 0.72f : 0.48f;
        pose.m_85841_(scale, scale, scale);
        Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.FIXED, light,
                OverlayTexture.f_118083_, pose, buffers, null, 0);
        pose.m_85849_();
    }

    /** A two-pass ribbon: a wide faint line and a thin bright core, both fading toward the oldest point. */
    public static void trail(PoseStack pose, VertexConsumer lines, List<Vec3> points, Vec3 camera, boolean returning) {
        for (int i = 1; i < points.size(); i++) {
            // fraction = i / size never reaches 1. With 5 points the four segments get 0.2, 0.4,
            // 0.6 and 0.8, so width and alpha grow toward the last point, and fewer than 2 points
            // draw nothing.
            float fraction = i / (float) points.size();
            ShowtimeClient.line(pose, lines, points.get(i - 1), points.get(i), camera, 0.013 * fraction,
                    0.25f * fraction, returning ? 0x00C92D42 : 0x00F4EEEF);
            ShowtimeClient.line(pose, lines, points.get(i - 1), points.get(i), camera, 0.0035 * fraction,
                    0.80f * fraction, returning ? 0x00FFC2BD : 0x00FFFFFF);
        }
    }

    @Override public void m_7392_(BullseyeProjectile projectile, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        item(pose, buffers, projectile.m_7846_(), projectile.f_19797_ + partialTick,
                projectile.returning(), projectile.isWeapon(), light);

        // A copy, so appending the current position leaves the projectile's own trail list
        // untouched.
        ArrayList<Vec3> rendered = new ArrayList<>(projectile.trail);
        // At least two stored points are required before the current position is added and the
        // ribbon is drawn.
        if (rendered.size() > 1) {
            Vec3 current = projectile.m_20318_(partialTick);
            rendered.add(current);
            pose.m_85836_();
            // The pose starts at the entity origin; shift it by the camera-to-entity offset for the trail.
            Vec3 camera = f_114476_.f_114358_.m_90583_();
            pose.m_85837_(camera.f_82479_ - current.f_82479_, camera.f_82480_ - current.f_82480_, camera.f_82481_ - current.f_82481_);
            trail(pose, buffers.m_6299_(YakaTrailRenderType.LINE), rendered, camera, projectile.returning());
            pose.m_85849_();
        }
        super.m_7392_(projectile, yaw, partialTick, pose, buffers, light);
    }
}
