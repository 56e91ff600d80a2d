/*
 * Builds a player model whose cubes are inflated by 0.3, with an ice crown on the head and a ridge
 * on each arm, in wide or slim proportions. bake supplies the baked root to the super constructor.
 * copy mirrors a live model's base poses onto this rig and hides its overlay parts.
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

/** Inflated wide or slim player model with an ice crown and arm ridges. */
public final class IcemanRig extends PlayerModel<AbstractClientPlayer> {
    static ModelPart bake(boolean slim) {
        MeshDefinition mesh = PlayerModel.m_170825_(new CubeDeformation(0.3F), slim);
        PartDefinition part = mesh.m_171576_();
        // The crown is two cubes taken from texture offsets (0, 0) and (4, 0), posed with -0.12 in
        // the third slot; the ridges use 0.08 there, with the sign flipped per arm.
        part.m_171597_("head").m_171599_("ice_crown", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-2.0F, -10.0F, -1.0F, 2.0F, 2.4F, 2.0F)
                .m_171514_(4, 0).m_171481_(0.4F, -9.3F, -0.7F, 1.8F, 1.6F, 2.0F),
                PartPose.m_171430_(0.0F, 0.0F, -0.12F));
        for (String arm : new String[]{"right_arm", "left_arm"}) {
            // Both ridges sit a pixel further in on slim models because slim arms are a pixel narrower.
            float side = arm.equals("right_arm") ? (slim ? -2.4F : -3.4F) : (slim ? 2.4F : 3.4F);
            part.m_171597_(arm).m_171599_("ice_ridge", CubeListBuilder.m_171558_()
                    .m_171514_(16, 32).m_171481_(side, 3.0F, -0.7F, 0.8F, 5.0F, 1.4F),
                    PartPose.m_171430_(0.0F, 0.0F, arm.equals("right_arm") ? 0.08F : -0.08F));
        }
        // All UV offsets above are measured against a 64 by 64 texture.
        return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
    }

    public IcemanRig(boolean slim) {
        super(bake(slim), slim);
    }

    /** Copies the base part poses from the given model and hides the overlay layers. */
    public void copy(PlayerModel<?> real) {
        // Only the six base parts take poses from real; the overlay parts are hidden again on
        // every call, whatever their earlier state.
        this.f_102808_.m_104315_(real.f_102808_);
        this.f_102810_.m_104315_(real.f_102810_);
        this.f_102812_.m_104315_(real.f_102812_);
        this.f_102811_.m_104315_(real.f_102811_);
        this.f_102814_.m_104315_(real.f_102814_);
        this.f_102813_.m_104315_(real.f_102813_);
        this.f_102610_ = real.f_102610_;
        ModelPart hat = this.f_102809_, jacket = this.f_103378_, leftSleeve = this.f_103374_;
        ModelPart rightSleeve = this.f_103375_, leftPants = this.f_103376_, rightPants = this.f_103377_;
        rightPants.f_104207_ = false;
        leftPants.f_104207_ = false;
        rightSleeve.f_104207_ = false;
        leftSleeve.f_104207_ = false;
        jacket.f_104207_ = false;
        hat.f_104207_ = false;
    }
}
