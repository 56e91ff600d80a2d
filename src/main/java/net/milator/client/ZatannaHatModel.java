package net.milator.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

/**
 * A hat-only humanoid model: every part but head is given an empty cube list.
 */
public final class ZatannaHatModel extends HumanoidModel<LivingEntity> {
  public ZatannaHatModel() { super(mesh()); }

  static ModelPart mesh() {
    MeshDefinition mesh = new MeshDefinition();
    PartDefinition root = mesh.getRoot();
    // Brim, crown and top cap; the crown reuses texture offset 0,16 for the cap.
    PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
      .texOffs(0, 0).addBox(-5.7F, -8.7F, -5.7F, 11.4F, 0.75F, 11.4F)
      .texOffs(0, 16).addBox(-4.55F, -16F, -4.55F, 9.1F, 7.4F, 9.1F)
      .texOffs(0, 16).addBox(-4.25F, -16.35F, -4.25F, 8.5F, 0.5F, 8.5F), PartPose.ZERO);
    head.addOrReplaceChild("ribbon", CubeListBuilder.create()
      .texOffs(0, 40).addBox(-4.66F, -10.4F, -4.66F, 9.32F, 1.65F, 9.32F), PartPose.ZERO);
    // A thin tab on the +x side of the ribbon, tilted 0.04 radians about z.
    head.addOrReplaceChild("ribbon_fold", CubeListBuilder.create()
      .texOffs(40, 40).addBox(4.64F, -10.4F, -0.8F, 0.3F, 1.6F, 1.6F), PartPose.rotation(0, 0, 0.04F));
    // HumanoidModel looks up these children by name, so they must exist even when empty.
    for (String part : new String[] {"hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"})
      root.addOrReplaceChild(part, CubeListBuilder.create(), PartPose.ZERO);
    return LayerDefinition.create(mesh, 64, 64).bakeRoot();
  }
}
