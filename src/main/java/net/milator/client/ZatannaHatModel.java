/*
 * Builds a hat mesh on the head bone: a wide thin brim, a tall crown with a slightly narrower top
 * cap, a ribbon band around the crown and a small folded tab on its +x side. Every other humanoid
 * part is created empty so the HumanoidModel constructor finds the names it expects while only the
 * hat renders; the layer uses a 64 by 64 texture.
 */
package net.milator.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public final class ZatannaHatModel extends HumanoidModel<LivingEntity> {
  public ZatannaHatModel() { super(mesh()); }

  static ModelPart mesh() {
    MeshDefinition mesh = new MeshDefinition();
    PartDefinition root = mesh.m_171576_();
    PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_()
      .m_171514_(0, 0).m_171481_(-5.7F, -8.7F, -5.7F, 11.4F, 0.75F, 11.4F)
      .m_171514_(0, 16).m_171481_(-4.55F, -16F, -4.55F, 9.1F, 7.4F, 9.1F)
      .m_171514_(0, 16).m_171481_(-4.25F, -16.35F, -4.25F, 8.5F, 0.5F, 8.5F), PartPose.f_171404_);
    head.m_171599_("ribbon", CubeListBuilder.m_171558_()
      .m_171514_(0, 40).m_171481_(-4.66F, -10.4F, -4.66F, 9.32F, 1.65F, 9.32F), PartPose.f_171404_);
    // The fold is tilted by 0.04 radians about the z axis so it stands off the band.
    head.m_171599_("ribbon_fold", CubeListBuilder.m_171558_()
      .m_171514_(40, 40).m_171481_(4.64F, -10.4F, -0.8F, 0.3F, 1.6F, 1.6F), PartPose.m_171430_(0, 0, 0.04F));
    for (String part : new String[] {"hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"})
      root.m_171599_(part, CubeListBuilder.m_171558_(), PartPose.f_171404_);
    return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
  }
}
