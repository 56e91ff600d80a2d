/*
 * Renders a FateEffectEntity as HelmSpellGeometry shapes and, for most kinds, a camera-facing ankh
 * whose opacity fades near the end of the effect's life. Kinds 3 and 7 are placed relative to
 * their owner instead of the entity itself.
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
import net.milator.FateEffectEntity;

public final class FateEffectRenderer extends EntityRenderer<FateEffectEntity> {
    public FateEffectRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(FateEffectEntity entity) {
        return new ResourceLocation("sbs", "textures/entity/fate_uniform.png");
    }

    @Override
    public void m_7392_(FateEffectEntity fate, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffers, int light) {
        float age = fate.f_19797_ + partial;
        // Strength stays at 1 for the first three quarters of life, then falls linearly to 0; with
        // life 40 and age 35, 1 - 0.875 = 0.125, times 4 gives 0.5.
        float strength = Math.min(1, (1 - Math.min(1, age / fate.life())) * 4);
        Minecraft client = Minecraft.m_91087_();
        boolean firstPerson = client.f_91074_ != null && client.f_91074_.m_19879_() == fate.ownerId()
                && client.f_91066_.m_92176_().m_90612_();
        pose.m_85836_();
        if (fate.kind() == 3 || fate.kind() == 7) {
            // Moves the origin from the effect to one block above the owner's interpolated
            // position; if no entity has the owner id, drawing stays at the effect.
            Entity owner = fate.m_9236_().m_6815_(fate.ownerId());
            if (owner != null) {
                Vec3 root = owner.m_20318_(partial).m_82520_(0,
                        1, 0).m_82546_(fate.m_20318_(partial));
                pose.m_85837_(root.f_82479_, root.f_82480_, root.f_82481_);
            }
        }
        // The geometry, the kind 0 square and the ankh all go into this one vertex consumer.
        VertexConsumer sheet = buffers.m_6299_(RenderType.m_110502_());
        HelmSpellGeometry.draw(sheet, pose, false, fate.kind(), fate.vector(), age, fate.life(), firstPerson);
        // No symbol for kind 6, nor for the owner's own kind 3 shaft in first person.
        boolean shaftBehindCamera = firstPerson && fate.kind() == 3;
        boolean silhouette = fate.kind() == 6;
        if (!silhouette && !shaftBehindCamera) {
            pose.m_85836_();
            // Billboard the symbol toward the viewer.
            pose.m_252781_(f_114476_.m_253208_());
            if (fate.kind() == 0) HelmSpellGeometry.square(sheet, pose, 0.48, age * 0.04, 2, strength * 0.75F, false);
            // Kinds 9 and 10 get a 1.6 ankh; every other kind that reaches here gets 0.75.
            double size = fate.kind() == 9
                    || fate.kind() == 10
                                    ? 1.6
                                    : 0.75;
            HelmSpellGeometry.ankh(sheet, pose, size, strength * 0.9F);
            pose.m_85849_();
        }
        pose.m_85849_();
    }
}
