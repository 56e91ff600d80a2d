/*
 * Renders a TimeBubbleEntity as three animated rings and a faint sphere, all as quads in one line
 * render type with a single orange colour. When the owner entity is found, the drawing is moved
 * onto the owner's interpolated position instead of the bubble's own. The rings come from
 * NovaEffectRenderer.circle and the sphere from NovaEffectRenderer.sphere; both are scaled by the
 * entity's radius.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.milator.TimeBubbleEntity;

/// Renders the time bubble as animated rings and a faint sphere around its owner.
public final class TimeBubbleRenderer extends EntityRenderer<TimeBubbleEntity> {
    public TimeBubbleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(TimeBubbleEntity entity) {
        return new ResourceLocation("sbs", "textures/icon/flashtime/bubble.png");
    }

    /**
     * Transforms the point by the current pose matrix, so the owner offset pushed in render
     * applies to every vertex.
     */
    private static void vertex(VertexConsumer consumer, PoseStack stack, Vec3 point, float alpha) {
        consumer.m_252986_(stack.m_85850_().m_252922_(), (float) point.f_82479_,
                        (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(1, .73F, .18F, alpha).m_5752_();
    }

    @Override
    public void m_7392_(TimeBubbleEntity entity, float yaw, float partial, PoseStack stack,
                        MultiBufferSource buffers, int light) {
        var consumer = buffers.m_6299_(YakaTrailRenderType.LINE);
        stack.m_85836_();
        // If the owner is not found in the level, the rings are centred on the bubble itself.
        var owner = entity.m_9236_().m_6815_(entity.ownerId());
        if (owner != null) {
            var offset = owner.m_20318_(partial).m_82546_(entity.m_20318_(partial));
            stack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        }
        var radius = entity.radius();
        // The animation phase advances by .012 per game tick, and partial smooths it between
        // ticks.
        var motion = (entity.m_9236_().m_46467_() + partial) * .012D;
        for (var axis = 0; axis < 3; axis++) {
            // 96 steps of pi/48 cover a full circle; each segment is a quad from radius - .035 to
            // radius + .035, a band .07 wide, on each of three axes.
            for (var latitude = 0; latitude < 96; latitude++) {
                var northward = latitude * Math.PI / 48;
                var southward = (latitude + 1) * Math.PI / 48;
                // Alpha ranges from .025 to .095, with six brightness waves around each ring that
                // move as motion grows.
                var alpha = (float) (.060D + .035D * Math.sin(northward * 6 - motion));
                for (var vertex : new Vec3[]{
                        NovaEffectRenderer.circle(radius - .035D, northward, axis),
                        NovaEffectRenderer.circle(radius + .035D, northward, axis),
                        NovaEffectRenderer.circle(radius + .035D, southward, axis),
                        NovaEffectRenderer.circle(radius - .035D, southward, axis)}) {
                    vertex(consumer, stack, vertex, alpha);
                }
            }
        }
        // Twelve latitude bands of pi/12 span -pi/2 to pi/2 and 24 longitude steps of pi/12 span
        // 2pi, giving 288 quads at an almost invisible .003 alpha.
        for (var latitude = 0; latitude < 12; latitude++) {
            for (var longitude = 0; longitude < 24; longitude++) {
                var latitudeStart = -Math.PI / 2 + latitude * Math.PI / 12;
                var latitudeEnd = latitudeStart + Math.PI / 12;
                var longitudeStart = longitude * Math.PI / 12;
                var longitudeEnd = longitudeStart + Math.PI / 12;
                for (var vertex : new Vec3[]{
                        NovaEffectRenderer.sphere(radius, latitudeStart, longitudeStart),
                        NovaEffectRenderer.sphere(radius, latitudeEnd, longitudeStart),
                        NovaEffectRenderer.sphere(radius, latitudeEnd, longitudeEnd),
                        NovaEffectRenderer.sphere(radius, latitudeStart, longitudeEnd)}) {
                    vertex(consumer, stack, vertex, .003F);
                }
            }
        }
        stack.m_85849_();
    }
}
