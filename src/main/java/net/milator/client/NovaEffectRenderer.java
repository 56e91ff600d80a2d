/*
 * Renders NovaEffectEntity instances by handing their geometry to HelmSpellGeometry.draw with the
 * effect's kind, vector, interpolated age, life and whether the local player owns it and passes
 * the first-person check. Kind 6 is not drawn, and kinds 3 and 7 are first moved to one block
 * above their owner's interpolated position when the owner is loaded. The pose push and pop
 * bracket that translation so it does not carry into later entities.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.milator.NovaEffectEntity;

public final class NovaEffectRenderer extends EntityRenderer<NovaEffectEntity> {
    /** Points on a circle and on a sphere for the effect geometry. */
    static Vec3 circle(double radius, double angle, int index) {
        return HelmSpellGeometry.circle(radius, angle, index);
    }

    /**
     * Latitude 0 lies on the horizontal circle and ±π/2 at the poles; for example radius 2,
     * latitude 0, longitude π/2 gives (0, 0, 2).
     */
    static Vec3 sphere(double radius, double lattitude, double longitude) {
        return new Vec3(radius * Math.cos(lattitude) * Math.cos(longitude),
                radius * Math.sin(lattitude),
                radius * Math.cos(lattitude) * Math.sin(longitude));
    }

    public NovaEffectRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override public ResourceLocation m_5478_(NovaEffectEntity entity) {
        return new ResourceLocation("sbs", "textures/entity/nova_gate.png");
    }

    @Override public void m_7392_(NovaEffectEntity entity, float yaw, float partialTicks,
                                PoseStack pose, MultiBufferSource buffers, int light) {
        if (entity.kind() == 6) return;
        // f_19797_ plus the partial tick gives an age that advances smoothly between ticks.
        float age = entity.f_19797_ + partialTicks;
        float fade = Math.min(1f, (1f - Math.min(1f, age / entity.life())) * 4f);
        Minecraft client = Minecraft.m_91087_();
        boolean firstPerson = client.f_91074_ != null && client.f_91074_.m_19879_() == entity.ownerId()
                && client.f_91066_.m_92176_().m_90612_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        pose.m_85836_();
        if (entity.kind() == 3 || entity.kind() == 7) {
            // These kinds follow the owner's torso; without a loaded owner the
            // effect stays at its own position.
            Entity owner = entity.m_9236_().m_6815_(entity.ownerId());
            if (owner != null) {
                // The offset is relative to the effect's render origin: with the owner at (10, 64,
                // 10) and the effect at (12, 64, 10) the pose moves by (-2, 1, 0).
                Vec3 chest = owner.m_20318_(partialTicks).m_82520_(0, 1.0, 0)
                        .m_82546_(entity.m_20318_(partialTicks));
                pose.m_85837_(chest.f_82479_, chest.f_82480_, chest.f_82481_);
            }
        }
        HelmSpellGeometry.draw(consumer, pose, true, entity.kind(), entity.vector(),
                age, entity.life(), firstPerson);
        pose.m_85849_();
    }
}
