/*
 * Builds a humanoid model from DoomModels.bake, copies a player model's pose into it, chooses
 * which named pieces show, and animates a seven-strip cape with sine waves over ticks. copy takes
 * the six part transforms from a PlayerModel, forces those parts on, and then runs cloth and
 * fingers. select then switches pieces on or off, so it has to run after copy to take effect.
 * m_6973_ runs the base pose first and, while bot.firing() is positive, overwrites the rotation
 * fields of f_102811_.
 */
package net.milator.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.milator.DoomBot;

/**
 * Full-body Doom regalia. Every layer is part of the humanoid model, so armour,
 * hood, mask and cloak follow the same transforms as the player.
 */
public final class DoomRig extends HumanoidModel<DoomBot> {
    /**
     * slim picks which DoomModels bake is used; f_102809_.f_104207_ is cleared here and again at
     * the end of copy and after super.m_6973_, so it stays off on every path.
     */
    public DoomRig(boolean slim) {
        super(DoomModels.bake(slim));
        this.f_102809_.f_104207_ = false;
    }

    /**
     * Speed adds speed*0.55 clamped to 0..0.55, so at speed 1 with elytra f_104203_ is
     * 0.035+0.55+0.40 = 0.985. yawM is clamped to ±0.14, and crouch scales f_233554_ to 0.84.
     */
    public void cloth(float ticks, float speed, float yawM, boolean elytra, boolean crouch) {
        ModelPart cape = this.f_102810_.m_171324_("cape");
        cape.f_104203_ = 0.035F + Mth.m_14036_(speed * 0.55F, 0, 0.55F) + (elytra ? 0.40F : 0);
        cape.f_104205_ = Mth.m_14036_(yawM, -0.14F, 0.14F);
        cape.f_233554_ = crouch ? 0.84F : 1;
        // The phase shift i*0.55 makes each strip lag its neighbour, so a wave runs across the
        // cape. The (i-3)*0.018 term fans the strips out symmetrically: -0.054 at i=0, 0 at i=3
        // and +0.054 at i=6. Each lower piece has a larger amplitude (0.060) and a larger speed
        // factor (0.13), so it swings further than its seam. At ticks 0, i 0 and speed 0 the seam
        // is 0.035 and the fall is 0.045.
        for (int i = 0; i < 7; i++) {
            ModelPart seam = cape.m_171324_("cape_" + i);
            ModelPart fall = seam.m_171324_("cape_lower_" + i);
            seam.f_104203_ = 0.035F + (float) Math.sin(ticks * 0.065 - i * 0.55) * 0.025F + speed * 0.08F;
            seam.f_104204_ = (i - 3) * 0.018F + (float) Math.sin(ticks * 0.040 + i) * 0.018F;
            fall.f_104203_ = 0.045F + (float) Math.sin(ticks * 0.075 - i * 0.55) * 0.060F + speed * 0.13F;
            fall.f_104204_ = (float) Math.sin(ticks * 0.055 + i * 0.6) * 0.025F;
        }
    }

    /**
     * All six parts end with f_104207_ true, so any hiding must come from a later select call, as
     * figure does. The jet children follow elytra, and the crouch flag for cloth comes from
     * source.f_102817_.
     */
    public void copy(PlayerModel<?> source, float ticks, float speed, boolean elytra, float sneak) {
        this.f_102610_ = source.f_102610_;
        this.f_102817_ = source.f_102817_;
        f_102808_.m_104315_(source.f_102808_);
        f_102810_.m_104315_(source.f_102810_);
        f_102811_.m_104315_(source.f_102811_);
        f_102812_.m_104315_(source.f_102812_);
        f_102813_.m_104315_(source.f_102813_);
        f_102814_.m_104315_(source.f_102814_);
        this.f_102809_.f_104207_ = false;
        f_102808_.f_104207_ = f_102810_.f_104207_ = true;
        f_102811_.f_104207_ = f_102812_.f_104207_ = true;
        f_102813_.f_104207_ = f_102814_.f_104207_ = true;
        f_102814_.m_171324_("jet_left_leg").f_104207_ = elytra;
        f_102813_.m_171324_("jet_right_leg").f_104207_ = elytra;
        cloth(ticks, speed, 0, elytra, source.f_102817_);
        fingers(sneak);
    }

    /** Shows only the chosen pieces; cloak, tunic, clasps and chain belong to the hood. */
    public void select(boolean suit, boolean hood, boolean mask) {
        // f_102808_ shows when either head piece is chosen, and f_233556_ is the inverse of mask;
        // the preview's smoke test checks both flags.
        f_102808_.f_104207_ = hood || mask;
        f_102808_.f_233556_ = !mask;
        // cowl is always switched on, so only its skull and hood children decide what the head
        // shows.
        ModelPart cowl = f_102808_.m_171324_("cowl");
        cowl.f_104207_ = true;
        cowl.m_171324_("skull").f_104207_ = mask;
        for (String part : new String[]{
                "hood_roof", "hood_back", "hood_side_-1", "hood_lip_-1", "hood_brow_-1",
                "hood_side_1", "hood_lip_1", "hood_brow_1"
        }) cowl.m_171324_(part).f_104207_ = hood;

        // The torso part carries both hood pieces and suit pieces, so it must be on if either is
        // chosen.
        f_102810_.f_104207_ = suit || hood;
        f_102811_.f_104207_ = f_102812_.f_104207_ = f_102813_.f_104207_ = f_102814_.f_104207_ = suit;
        // Names starting with tunic, clasp or chain_link, plus cape, follow hood, and all the
        // others follow suit. For example, select(false, true, false) shows cape and hides
        // hauberk.
        for (String part : new String[]{
                "hauberk", "collar", "tunic_front", "tunic_back", "belt", "buckle",
                "buckle_inset", "pouch", "pouch_clasp", "clasp_-1", "clasp_1",
                "chain_link_0", "chain_link_1", "chain_link_2", "chain_link_3",
                "chain_link_4", "chain_link_5", "chain_link_6", "cape"
        }) f_102810_.m_171324_(part).f_104207_ = part.startsWith("tunic") || part.startsWith("clasp") ||
                part.startsWith("chain_link") || part.equals("cape") ? hood : suit;
    }

    /**
     * true maps to a full curl (1) and false to open (0).
     */
    void fingers(boolean sneak) { fingers(sneak ? 1 : 0); }

    /** Curls the fingers of both hands; 0 is open, 1 fully curled. */
    void fingers(float sneak) {
        // Each arm has four children, named "finger_left_arm_0" to "finger_right_arm_3". sneak is
        // clamped, so 2 acts as 1 (giving -0.45) and 0.5 gives -0.225.
        for (ModelPart arm : new ModelPart[]{f_102812_, f_102811_}) {
            String name = arm == f_102812_ ? "left_arm" : "right_arm";
            for (int i = 0; i < 4; i++)
                arm.m_171324_("finger_" + name + "_" + i).f_104203_ = -0.45F * Mth.m_14036_(sneak, 0, 1);
        }
    }

    /**
     * While firing, f_102811_ gets -π/2 plus the pitch converted from degrees, minus a recoil
     * term. At firing()=10 that term is sin(0)=0, and at firing()=5 it is sin(1.5)*0.08 ≈ 0.080.
     * The yaw is converted the same way and clamped to ±0.6. amount is passed to cloth as the
     * speed, and the fingers curl only while firing.
     */
    @Override
    public void m_6973_(DoomBot bot, float walk, float amount, float ticks, float yaw, float pitch) {
        super.m_6973_(bot, walk, amount, ticks, yaw, pitch);
        this.f_102809_.f_104207_ = false;
        if (bot.firing() > 0) {
            f_102811_.f_104203_ = -1.5707964F + pitch * 0.017453292F -
                    (float) Math.sin((10 - bot.firing()) * 0.3) * 0.08F;
            f_102811_.f_104204_ = Mth.m_14036_(yaw * 0.017453292F, -0.6F, 0.6F);
            f_102811_.f_104205_ = -0.04F;
        }
        cloth(ticks, amount, 0, false, false);
        fingers(bot.firing() > 0);
    }
}
