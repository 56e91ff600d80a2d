package net.milator.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Ultron mesh: a humanoid shell over the player's bones plus the Kernel core, on the 256x256
 * ultron_alloy / ultron_emissive atlases.
 *
 * The humanoid pivots match the player model, because UltronRig.copy copies the player's part
 * poses onto them. Shell boxes are the player boxes grown by 0.25 on every side so they sit over
 * the skin. Only the arm width depends on the slim flag.
 */
public final class UltronModels {

    /** Builds a fresh mesh on every call, so each rig owns its parts. */
    public static ModelPart bake(boolean slim) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Slim arms are 3 wide instead of 4; the arm's centre line moves 0.5 toward the body.
        float arm = slim ? 3.5F : 4.5F, centre = slim ? 0.5F : 1.0F;

        // The mask is the whole helmet; UltronRig hides it to show the wearer's own face, and the
        // antennas stay on either way. They sit at the temples and lean back by 0.35.
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));
        head.m_171599_("mask", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-4.25F, -8.25F, -4.25F, 8.5F, 8.5F, 8.5F)
                        .m_171514_(64, 0).m_171481_(-2.5F, -2.5F, -4.6F, 5.0F, 2.0F, 0.5F),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));
        head.m_171599_("antenna_left", CubeListBuilder.m_171558_()
                        .m_171514_(128, 0).m_171481_(0F, -4.0F, -1.0F, 0.6F, 4.5F, 3.0F),
                PartPose.m_171423_(4.25F, -5.0F, 0F, -0.35F, 0F, 0F));
        head.m_171599_("antenna_right", CubeListBuilder.m_171558_()
                        .m_171514_(128, 0).m_171481_(-0.6F, -4.0F, -1.0F, 0.6F, 4.5F, 3.0F),
                PartPose.m_171423_(-4.25F, -5.0F, 0F, -0.35F, 0F, 0F));

        // The torso shell is the body's own box. The chest plates hinge at the reactor's edges
        // (x ±1.6), so UltronRig's ±0.18 yaw swings their outer edges forward; the reactor sits
        // between them and stays in view.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(0, 64).m_171481_(-4.25F, -0.25F, -2.25F, 8.5F, 12.5F, 4.5F),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));
        body.m_171599_("chest_left", CubeListBuilder.m_171558_()
                        .m_171514_(64, 64).m_171481_(0F, 0F, -0.6F, 2.65F, 4.5F, 0.6F),
                PartPose.m_171423_(1.6F, 1.0F, -2.25F, 0F, 0F, 0F));
        body.m_171599_("chest_right", CubeListBuilder.m_171558_()
                        .m_171514_(64, 64).m_171481_(-2.65F, 0F, -0.6F, 2.65F, 4.5F, 0.6F),
                PartPose.m_171423_(-1.6F, 1.0F, -2.25F, 0F, 0F, 0F));
        // The reactor is centred on its pivot so a roll turns it in place.
        body.m_171599_("reactor", CubeListBuilder.m_171558_()
                        .m_171514_(128, 64).m_171481_(-1.5F, -1.5F, -0.45F, 3.0F, 3.0F, 0.45F),
                PartPose.m_171423_(0F, 3.25F, -2.25F, 0F, 0F, 0F));

        // Arm pivots sit at x = ±5, y = 2 as on the player. Each cannon hangs from its arm with a
        // zero pose and a housing that starts at y 8, so UltronRig can collapse it onto the
        // forearm (offset 8, scale 0) and slide it out to its full length past the hand.
        PartDefinition leftArm = root.m_171599_("left_arm", CubeListBuilder.m_171558_()
                        .m_171514_(0, 128).m_171481_(centre - arm / 2, -2.25F, -2.25F, arm, 12.5F, 4.5F),
                PartPose.m_171423_(5F, 2F, 0F, 0F, 0F, 0F));
        leftArm.m_171599_("cannon_left", CubeListBuilder.m_171558_()
                        .m_171514_(128, 128).m_171481_(centre - 1.75F, 8.0F, -1.75F, 3.5F, 4.5F, 3.5F)
                        .m_171514_(192, 128).m_171481_(centre - 0.75F, 12.5F, -0.75F, 1.5F, 2.0F, 1.5F),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));
        PartDefinition rightArm = root.m_171599_("right_arm", CubeListBuilder.m_171558_()
                        .m_171514_(64, 128).m_171481_(-centre - arm / 2, -2.25F, -2.25F, arm, 12.5F, 4.5F),
                PartPose.m_171423_(-5F, 2F, 0F, 0F, 0F, 0F));
        rightArm.m_171599_("cannon_right", CubeListBuilder.m_171558_()
                        .m_171514_(128, 128).m_171481_(-centre - 1.75F, 8.0F, -1.75F, 3.5F, 4.5F, 3.5F)
                        .m_171514_(192, 128).m_171481_(-centre - 0.75F, 12.5F, -0.75F, 1.5F, 2.0F, 1.5F),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));

        // Leg pivots sit at x = ±1.9, y = 12, as on the player.
        root.m_171599_("left_leg", CubeListBuilder.m_171558_()
                        .m_171514_(0, 192).m_171481_(-2.25F, -0.25F, -2.25F, 4.5F, 12.5F, 4.5F),
                PartPose.m_171423_(1.9F, 12F, 0F, 0F, 0F, 0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_()
                        .m_171514_(64, 192).m_171481_(-2.25F, -0.25F, -2.25F, 4.5F, 12.5F, 4.5F),
                PartPose.m_171423_(-1.9F, 12F, 0F, 0F, 0F, 0F));

        // The Kernel: a 10 by 4 plinth standing on the ground (y 20 to 24) under a 7-wide orb
        // centred at y 16. The ring is a square of four bars 5.5 out from the orb's centre, turned
        // about y by UltronRig.
        PartDefinition core = root.m_171599_("core", CubeListBuilder.m_171558_()
                        .m_171514_(128, 192).m_171481_(-3.5F, -3.5F, -3.5F, 7F, 7F, 7F)
                        .m_171514_(192, 192).m_171481_(-5F, 4F, -5F, 10F, 4F, 10F),
                PartPose.m_171423_(0F, 16F, 0F, 0F, 0F, 0F));
        core.m_171599_("core_ring", CubeListBuilder.m_171558_()
                        .m_171514_(128, 0).m_171481_(-6F, -0.5F, -6F, 12F, 1F, 1F)
                        .m_171514_(128, 0).m_171481_(-6F, -0.5F, 5F, 12F, 1F, 1F)
                        .m_171514_(128, 0).m_171481_(-6F, -0.5F, -5F, 1F, 1F, 10F)
                        .m_171514_(128, 0).m_171481_(5F, -0.5F, -5F, 1F, 1F, 10F),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 0F));

        // Every UV origin above lies on a 64-pixel grid of the 256x256 atlases checked by
        // UltronPreview.
        return LayerDefinition.m_171565_(mesh, 256, 256).m_171564_();
    }
}
