/*
 * Builds player-shaped clay figures in three kinds, each with its own cube layout, and animates
 * them. mesh() takes the player mesh and re-adds head, body, arms, legs and a jaw under head with
 * kind-specific cubes. It also empties the six overlay parts. The constructor then finds the jaw
 * by name. Each frame, m_6973_ applies the parent pose and adjusts it per kind. slip() sets the
 * jaw's visibility and tilt from a level; m_6973_ overwrites both, so call order decides which
 * values hold.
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

public final class ClayModel extends PlayerModel<AbstractClientPlayer> {

    public static final ResourceLocation TEXTURE = new ResourceLocation("sbs", "textures/entity/clayface_wet.png");
    public static final ResourceLocation DRY = new ResourceLocation("sbs", "textures/entity/clayface_dry.png");
    /**
     * Only 1, 2 and 3 add custom cubes. Each of those three kinds also adds the "jaw" child that
     * the constructor looks up.
     */
    final int kind;
    final ModelPart jaw;

    public ClayModel(int kind, boolean slimArms) {
        super(mesh(kind, slimArms), slimArms);
        this.kind = kind;
        jaw = f_102808_.m_171324_("jaw");
        f_102610_ = false;
    }

    /**
     * Re-adding a part under an existing name replaces it, which the overlay loop below also
     * relies on. Each kind's branch therefore swaps out the stock shapes. An unmatched kind leaves
     * them untouched apart from the emptied overlays.
     */
    static ModelPart mesh(int kind, boolean slimArms) {
        MeshDefinition mesh = PlayerModel.m_170825_(CubeDeformation.f_171458_, slimArms);
        PartDefinition root = mesh.m_171576_();

        // Kind 1 is a partial figure built from off-centre pieces. Its head's main cube spans x
        // from -4.3 to -1.3 (start -4.3, width 3.0), and its left leg is a single cube starting at
        // y 7.
        if (kind == 1) {
            root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.3f, -7.5f, -4.35f, 3.0f, 4.7f, 8.5f).m_171514_(0, 0).m_171481_(-4.5f, -3.6f, -4.5f, 1.9f, 4.6f, 1.2f).m_171514_(0, 64).m_171481_(-3.8f, -5.7f, -4.6f, 1.4f, 1.2f, 0.4f).m_171514_(64, 0).m_171481_(-4.0f, -3.0f, -4.8f, 2.6f, 2.7f, 0.3f), PartPose.m_171419_(0.0f, 0.0f, 0.0f));
            root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.4f, 0.0f, -2.4f, 3.1f, 4.5f, 5.0f).m_171514_(0, 0).m_171481_(-4.5f, 4.0f, -2.5f, 1.1f, 3.7f, 1.0f).m_171514_(0, 0).m_171481_(0.6f, 5.0f, -2.55f, 2.3f, 4.5f, 0.7f), PartPose.m_171419_(0.0f, 0.0f, 0.0f));
            root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3.35f, -1.5f, -2.3f, 3.0f, 8.7f, 4.6f).m_171514_(0, 0).m_171481_(-3.8f, 6.5f, -2.65f, 5.5f, 5.3f, 5.1f).m_171514_(0, 0).m_171481_(-3.3f, 11.0f, -2.3f, 1.3f, 2.2f, 1.3f), PartPose.m_171419_(-5.0f, 2.0f, 0.0f));
            root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-1.8f, 4.0f, -2.35f, 3.5f, 5.5f, 0.9f).m_171514_(0, 0).m_171481_(0.5f, 8.0f, -2.5f, 1.3f, 3.6f, 1.5f), PartPose.m_171419_(5.0f, 2.0f, 0.0f));
            root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.3f, 3.0f, -2.4f, 2.6f, 6.5f, 4.8f).m_171514_(0, 0).m_171481_(-2.4f, 8.0f, -2.65f, 4.8f, 4.1f, 5.1f), PartPose.m_171419_(-2.0f, 12.0f, 0.0f));
            root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(0.4f, 7.0f, -2.4f, 1.9f, 5.4f, 4.8f), PartPose.m_171419_(2.0f, 12.0f, 0.0f));
            // The jaw hangs under head, so it inherits the head's placement and sits over the
            // head's lower front.
            root.m_171597_("head").m_171599_("jaw", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.2f, -1.8f, -4.5f, 4.5f, 3.4f, 1.2f).m_171514_(64, 64).m_171481_(-3.5f, -1.8f, -4.9f, 1.1f, 1.8f, 0.35f).m_171514_(64, 64).m_171481_(-1.8f, -0.7f, -4.9f, 1.1f, 1.3f, 0.35f), PartPose.m_171419_(0.0f, 0.0f, 0.0f));
        }
        // Kind 2 is bulky: the head's main cube is 11.4 wide and the body 13.2. The arms are
        // placed at x -7 and 7, a spacing that m_6973_ must restore each frame. Both legs use
        // identical cube lists.
        if (kind == 2) {
            root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-5.7f, -10.8f, -5.5f, 11.4f, 9.5f, 10.6f).m_171514_(0, 0).m_171481_(-6.2f, -8.0f, -4.5f, 2.4f, 7.2f, 8.5f).m_171514_(0, 0).m_171481_(3.5f, -7.0f, -4.5f, 3.2f, 6.8f, 8.8f).m_171514_(0, 0).m_171481_(-4.8f, -12.0f, -3.8f, 8.5f, 2.4f, 7.7f).m_171514_(0, 0).m_171481_(-2.0f, -12.8f, -1.0f, 3.0f, 1.4f, 4.4f).m_171514_(64, 0).m_171481_(-4.6f, -6.6f, -5.85f, 8.9f, 5.6f, 0.7f).m_171514_(0, 64).m_171481_(-4.5f, -8.4f, -5.8f, 3.2f, 1.6f, 0.7f).m_171514_(0, 64).m_171481_(1.1f, -8.0f, -5.9f, 2.8f, 1.3f, 0.7f).m_171514_(0, 0).m_171481_(-5.0f, -9.7f, -6.0f, 4.4f, 1.1f, 1.1f).m_171514_(0, 0).m_171481_(0.4f, -9.4f, -6.0f, 4.3f, 1.1f, 1.0f).m_171514_(64, 64).m_171481_(-3.7f, -6.4f, -6.35f, 1.1f, 1.5f, 0.6f).m_171514_(64, 64).m_171481_(-1.7f, -6.3f, -6.4f, 1.1f, 1.7f, 0.6f).m_171514_(64, 64).m_171481_(0.6f, -6.0f, -6.4f, 1.2f, 1.1f, 0.6f).m_171514_(64, 64).m_171481_(2.7f, -5.9f, -6.25f, 0.9f, 1.8f, 0.55f), PartPose.m_171419_(0.0f, 0.0f, 0.0f));
            root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-6.6f, -0.5f, -4.2f, 13.2f, 12.8f, 8.4f).m_171514_(0, 0).m_171481_(-7.5f, 0.0f, -4.7f, 7.4f, 5.7f, 9.3f).m_171514_(0, 0).m_171481_(0.4f, 1.0f, -4.5f, 6.8f, 4.7f, 9.0f).m_171514_(0, 0).m_171481_(-6.0f, 5.4f, -5.0f, 11.6f, 4.8f, 9.7f).m_171514_(0, 0).m_171481_(-5.5f, 9.5f, -4.8f, 10.9f, 3.9f, 9.3f).m_171514_(0, 0).m_171481_(-3.8f, 3.0f, -5.5f, 2.4f, 6.5f, 1.5f).m_171514_(0, 0).m_171481_(2.0f, 6.7f, -5.4f, 2.7f, 5.7f, 1.6f).m_171514_(0, 0).m_171481_(-5.1f, 10.8f, -4.1f, 2.4f, 4.7f, 1.7f).m_171514_(0, 0).m_171481_(-2.5f, 11.4f, -4.2f, 2.3f, 3.6f, 1.6f).m_171514_(0, 0).m_171481_(1.1f, 11.1f, -4.3f, 2.0f, 4.2f, 1.7f).m_171514_(0, 0).m_171481_(-5.0f, -1.0f, 3.8f, 4.0f, 10.2f, 2.0f).m_171514_(0, 0).m_171481_(1.0f, -0.3f, 3.5f, 3.8f, 9.1f, 2.4f), PartPose.m_171419_(0.0f, 0.0f, 0.0f));
            root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3.2f, -1.5f, -3.8f, 6.5f, 8.2f, 7.3f).m_171514_(0, 0).m_171481_(-3.7f, -0.7f, -3.3f, 7.6f, 4.5f, 6.7f).m_171514_(0, 0).m_171481_(-3.0f, 6.1f, -3.6f, 6.4f, 5.5f, 7.0f).m_171514_(0, 0).m_171481_(-3.2f, 10.2f, -4.1f, 6.8f, 4.2f, 7.3f).m_171514_(0, 0).m_171481_(-3.8f, 3.0f, -3.9f, 1.7f, 6.6f, 1.9f).m_171514_(0, 0).m_171481_(2.8f, 5.3f, -3.6f, 1.6f, 7.0f, 2.0f).m_171514_(0, 0).m_171481_(-2.7f, 13.0f, -3.6f, 1.5f, 2.5f, 2.7f).m_171514_(0, 0).m_171481_(-0.7f, 13.0f, -3.6f, 1.5f, 3.5f, 2.7f).m_171514_(0, 0).m_171481_(1.3f, 13.0f, -3.6f, 1.5f, 2.5f, 2.7f), PartPose.m_171419_(-7.0f, 2.0f, 0.0f));
            root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3.2f, -1.5f, -3.8f, 6.5f, 8.2f, 7.3f).m_171514_(0, 0).m_171481_(-3.7f, -0.7f, -3.3f, 7.6f, 4.5f, 6.7f).m_171514_(0, 0).m_171481_(-3.0f, 6.1f, -3.6f, 6.4f, 4.7f, 7.0f).m_171514_(0, 0).m_171481_(-3.2f, 9.4f, -4.1f, 6.8f, 4.2f, 7.3f).m_171514_(0, 0).m_171481_(-3.8f, 3.0f, -3.9f, 1.7f, 6.6f, 1.9f).m_171514_(0, 0).m_171481_(2.8f, 5.3f, -3.6f, 1.6f, 7.0f, 2.0f).m_171514_(0, 0).m_171481_(-2.7f, 12.2f, -3.6f, 1.5f, 2.5f, 2.7f).m_171514_(0, 0).m_171481_(-0.7f, 12.2f, -3.6f, 1.5f, 3.5f, 2.7f).m_171514_(0, 0).m_171481_(1.3f, 12.2f, -3.6f, 1.5f, 2.5f, 2.7f), PartPose.m_171419_(7.0f, 2.0f, 0.0f));
            root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.8f, -0.2f, -3.0f, 5.6f, 9.8f, 6.0f).m_171514_(0, 0).m_171481_(-3.1f, 7.2f, -3.3f, 6.2f, 3.0f, 6.6f).m_171514_(0, 0).m_171481_(-3.6f, 9.7f, -4.7f, 7.2f, 2.5f, 8.1f).m_171514_(0, 0).m_171481_(-3.1f, 2.7f, -3.6f, 2.0f, 5.9f, 1.5f), PartPose.m_171419_(-2.0f, 12.0f, 0.0f));
            root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.8f, -0.2f, -3.0f, 5.6f, 9.8f, 6.0f).m_171514_(0, 0).m_171481_(-3.1f, 7.2f, -3.3f, 6.2f, 3.0f, 6.6f).m_171514_(0, 0).m_171481_(-3.6f, 9.7f, -4.7f, 7.2f, 2.5f, 8.1f).m_171514_(0, 0).m_171481_(-3.1f, 2.7f, -3.6f, 2.0f, 5.9f, 1.5f), PartPose.m_171419_(2.0f, 12.0f, 0.0f));
            // Kind 2's jaw is a wide block, 10.2 across, with small pieces along its front.
            root.m_171597_("head").m_171599_("jaw", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-5.2f, -0.4f, -5.2f, 10.2f, 3.7f, 9.6f).m_171514_(64, 64).m_171481_(-3.8f, -1.2f, -5.6f, 1.2f, 1.6f, 0.6f).m_171514_(64, 64).m_171481_(-1.3f, -1.1f, -5.9f, 1.4f, 1.5f, 0.6f).m_171514_(64, 64).m_171481_(1.7f, -1.2f, -5.7f, 1.0f, 1.5f, 0.7f).m_171514_(0, 0).m_171481_(-2.8f, 2.6f, -4.6f, 2.0f, 3.1f, 1.8f).m_171514_(0, 0).m_171481_(2.0f, 2.2f, -4.4f, 1.5f, 2.7f, 1.5f), PartPose.m_171419_(0.0f, 0.0f, 0.0f));
        }
        // Kind 3 keeps every visible cube in body, between y 18.7 and 24 (21 plus a height of 3),
        // so it reads as a low heap. Head, arms, legs and jaw get empty builders at the usual
        // positions, so the pose code still finds each part.
        if (kind == 3) {
            root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0f, 0.0f, 0.0f));
            root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-8.0f, 21.0f, -6.0f, 16.0f, 3.0f, 12.0f).m_171514_(0, 0).m_171481_(-6.0f, 19.9f, -4.8f, 12.0f, 2.7f, 9.6f).m_171514_(0, 0).m_171481_(-3.5f, 18.7f, -3.3f, 7.0f, 3.0f, 6.6f).m_171514_(0, 0).m_171481_(-10.3f, 22.0f, -3.2f, 5.0f, 2.0f, 6.4f).m_171514_(0, 0).m_171481_(5.7f, 21.8f, -3.5f, 5.5f, 2.2f, 7.0f).m_171514_(0, 0).m_171481_(-6.0f, 22.4f, -7.8f, 8.3f, 1.6f, 3.2f).m_171514_(0, 64).m_171481_(-2.8f, 20.1f, -5.05f, 1.6f, 1.0f, 0.45f).m_171514_(0, 64).m_171481_(1.1f, 20.0f, -3.7f, 1.7f, 1.0f, 0.45f).m_171514_(64, 0).m_171481_(-2.2f, 21.4f, -6.3f, 4.2f, 1.3f, 0.4f), PartPose.m_171419_(0.0f, 0.0f, 0.0f));
            root.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0f, 2.0f, 0.0f));
            root.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0f, 2.0f, 0.0f));
            root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.0f, 12.0f, 0.0f));
            root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.0f, 12.0f, 0.0f));
            root.m_171597_("head").m_171599_("jaw", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0f, 0.0f, 0.0f));
        }

        // The player overlay layers are replaced with empty parts
        for (String name : new String[]{"hat", "jacket", "right_sleeve", "left_sleeve", "right_pants", "left_pants"}) {
            root.m_171599_(name, CubeListBuilder.m_171558_(), PartPose.f_171404_);
        }
        // 128 by 128 is the size passed with the mesh. The offsets of 64 used above fall inside
        // it, in its far half on either axis.
        return LayerDefinition.m_171565_(mesh, 128, 128).m_171564_();
    }

    /**
     * The jaw is shown always for kind 2, and for other kinds from level 2 upward. Its angle is
     * 0.02 plus or minus 0.04; for example, ageInTicks 35 gives sin(1.575), about 1, for 0.06.
     * m_6973_ resets visibility to kind == 2 and, for kind 2, also the angle. A level-driven jaw
     * on kinds 1 and 3 therefore survives only if slip runs after m_6973_.
     */
    public void slip(int level, float ageInTicks) {
        jaw.f_104207_ = kind == 2 || level >= 2;
        jaw.f_104203_ = 0.02f + (float) Math.sin(ageInTicks * 0.045) * 0.04f;
    }

    @Override
    public void m_6973_(AbstractClientPlayer entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The parent pose runs first, so each assignment below replaces what it set for that
        // field.
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        if (kind == 2) {
            // Body sway for kind 2 stays within plus or minus 0.012 and cycles slowly at 0.035 per
            // tick.
            f_102810_.f_104205_ = (float) Math.sin(ageInTicks * 0.035) * 0.012f;
            // The right arm centres on 0.08 while the left is fixed at -0.1, offset in opposite
            // signs.
            f_102811_.f_104205_ = 0.08f + (float) Math.sin(ageInTicks * 0.06) * 0.035f;
            f_102812_.f_104205_ = -0.1f;
            // The stock pose puts the arm pivots back at -5 and 5, so the wider spacing is set again.
            f_102811_.f_104200_ = -7.0f;
            f_102812_.f_104200_ = 7.0f;
            // The swing value left by the parent is damped to 65 percent; 0.4 becomes 0.26, for
            // example.
            f_102811_.f_104203_ *= 0.65f;
            f_102812_.f_104203_ *= 0.65f;
            // Kind 2's jaw moves between -0.03 and 0.11, replacing any angle slip() set earlier.
            jaw.f_104203_ = 0.04f + (float) Math.sin(ageInTicks * 0.07) * 0.07f;
        } else if (kind == 3) {
            // Kind 3 zeroes these two body fields after the parent pose, so whatever the parent
            // put there has no effect on the heap. Only the faint sway below remains.
            f_102810_.f_104201_ = 0.0f;
            f_102810_.f_104203_ = 0.0f;
            f_102810_.f_104205_ = (float) Math.sin(ageInTicks * 0.09) * 0.015f;
        }
        // Runs for every kind after the branches, undoing any earlier slip() visibility except for
        // kind 2.
        jaw.f_104207_ = kind == 2;
    }
}
