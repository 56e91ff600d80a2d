/*
 * Player model that adds extra cubes to the standard player mesh and, while a per-player state
 * flag is set, holds one arm at a fixed angle that turns with the head. The constructor bakes the
 * mesh from root, so the slim choice is fixed for each instance. On every animation call the
 * superclass poses all parts first, then the chosen arm's angles are overwritten. A separate
 * static mesh holds the tool shapes.
 */
package net.milator.client;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

public final class MetamorphoModel extends PlayerModel<AbstractClientPlayer> {

    public static final ResourceLocation SKIN =
        new ResourceLocation("sbs:textures/entity/metamorpho.png");
    public static final ResourceLocation PARTS =
        new ResourceLocation("sbs:textures/entity/metamorpho_parts.png");

    public MetamorphoModel(boolean slim) {
        super(root(slim), slim);
    }

    @Override
    public void m_6973_(AbstractClientPlayer player, float swing, float swingAmount,
                        float ageInTicks, float headYaw, float headPitch) {
        super.m_6973_(player, swing, swingAmount, ageInTicks, headYaw, headPitch);
        // This runs after the superclass call, so these values replace the default pose. Without
        // the flag the arm keeps its normal animation.
        if (MetamorphoClient.state(player).m_128471_("arm")) {
            // The arm taken is the one on the side that m_5737_ reports, so the other side's arm
            // is left alone.
            ModelPart arm = player.m_5737_() == HumanoidArm.RIGHT
                ? this.f_102811_
                : this.f_102812_;
            // A constant -1.42 radians, about -81 degrees, that ignores swing.
            arm.f_104203_ = -1.42F;
            // Converts head yaw from degrees to radians, so a yaw of 90 gives about 1.571.
            arm.f_104204_ = headYaw * ((float) Math.PI / 180F);
        }
    }

    static ModelPart root(boolean slim) {
        MeshDefinition m = PlayerModel.m_170825_(CubeDeformation.f_171458_, slim);
        PartDefinition r = m.m_171576_();
        // Slim arms are narrower, so the shoulder cube takes smaller values: -2.65 and 3.4 instead
        // of -3.25 and 4.2.
        r.m_171597_("right_arm").m_171599_("rock_shoulder", CubeListBuilder.m_171558_()
            .m_171514_(40, 16).m_171481_(slim ? -2.65F : -3.25F, -1.8F, -2.2F,
                                         slim ? 3.4F : 4.2F, 3.8F, 4.4F),
            PartPose.f_171404_);
        r.m_171597_("left_leg").m_171599_("metal_knee", CubeListBuilder.m_171558_()
            .m_171514_(20, 52).m_171481_(-2.05F, 5.8F, -2.2F, 4.1F, 2.7F, 0.6F),
            PartPose.f_171404_);
        // Baked at 64x64. The texture offsets used above, 40,16 and 20,52, must lie inside this
        // size.
        return LayerDefinition.m_171565_(m, 64, 64).m_171564_();
    }

    // One mesh holding every tool form as a child part, on a 32x32 texture.
    public static ModelPart tool() {
        MeshDefinition m = new MeshDefinition();
        PartDefinition r = m.m_171576_();
        r.m_171599_("hammer", CubeListBuilder.m_171558_()
            .m_171514_(0, 0).m_171481_(-4.2F, 5.4F, -3.2F, 7.4F, 5.4F, 6.4F)
            .m_171514_(0, 16).m_171481_(-4.6F, 6.1F, -2.6F, 0.6F, 3.8F, 5.2F), PartPose.f_171404_);
        r.m_171599_("crystal", CubeListBuilder.m_171558_()
            .m_171514_(0, 0).m_171481_(-3.2F, 4.0F, -2.7F, 5.6F, 7.4F, 5.4F)
            .m_171514_(16, 0).m_171481_(-1.8F, 10.6F, -2.2F, 3.0F, 3.2F, 4.4F), PartPose.f_171404_);
        r.m_171599_("nozzle", CubeListBuilder.m_171558_()
            .m_171514_(0, 0).m_171481_(-3.4F, 4.9F, -2.8F, 6.0F, 5.7F, 5.6F)
            .m_171514_(12, 16).m_171481_(-2.55F, 10.55F, -1.95F, 4.3F, 0.45F, 3.9F)
            .m_171514_(0, 0).m_171481_(-1.8F, 10.9F, -1.2F, 2.8F, 0.6F, 2.4F),
            PartPose.f_171404_);
        return LayerDefinition.m_171565_(m, 32, 32).m_171564_();
    }
}
