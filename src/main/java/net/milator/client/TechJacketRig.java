/*
 * Builds a humanoid model from the baked jacket geometry that copies a player model's pose and
 * opens in stages. fit() copies the pose, turns one deployment value from 0 to 1 into staggered,
 * smoothed progress for the torso, arms, legs and helmet, and applies each through extend(), which
 * controls visibility, scale and slide-in offset. draw() then renders the model twice, first with
 * the base texture and then with the glow texture at full brightness and 70% alpha, and draws the
 * separate helmet in the head's space. fit() must run before draw(), because visibility and scale
 * persist from the last call.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/// Adapts the authored rig's independent sections to both player silhouettes.
public final class TechJacketRig extends HumanoidModel<LivingEntity> {
    public static final ResourceLocation TEXTURE = new ResourceLocation("sbs:textures/entity/tech_jacket.png");
    public static final ResourceLocation GLOW = new ResourceLocation("sbs:textures/entity/tech_jacket_glow.png");
    final boolean slim;

    public TechJacketRig(boolean slim) {
        super(TechJacketModels.bake(slim));
        this.slim = slim;
        // The hat layer is never shown on the rig; fit() hides it again on every call.
        f_102809_.f_104207_ = false;
    }

    /**
     * Smoothstep, 3t² - 2t³, on the input clamped to 0..1: for example 0.25 gives 0.0625 × 2.5 =
     * 0.15625, and 0.5 gives 0.5.
     */
    static float ease(float value) {
        var clamped = Mth.m_14036_(value, 0, 1);
        return clamped * clamped * (3 - 2 * clamped);
    }

    /**
     * Hides the part at 0.001 or below, grows the X and Z scale from .6 to 1, keeps the Y scale at
     * least .01 so it never reaches zero, and slides the part from start to 0. For example, start
     * 5 at value .5 gives y 2.5 and a scale of .8.
     */
    static void extend(ModelPart part, float value, float start) {
        part.f_104207_ = value > .001;
        part.f_233553_ = part.f_233555_ = .6F + .4F * value;
        part.f_233554_ = Math.max(.01F, value);
        part.f_104201_ = start * (1 - value);
    }

    public void fit(PlayerModel<?> player, float value, float cannon, float _handFlash) {
        f_102610_ = player.f_102610_;
        f_102817_ = player.f_102817_;
        // Pose is copied part by part from the player, then visibility is reset so nothing hidden
        // by an earlier call stays hidden.
        f_102808_.m_104315_(player.f_102808_);
        f_102810_.m_104315_(player.f_102810_);
        f_102812_.m_104315_(player.f_102812_);
        f_102811_.m_104315_(player.f_102811_);
        f_102814_.m_104315_(player.f_102814_);
        f_102813_.m_104315_(player.f_102813_);
        f_102809_.f_104207_ = false;
        f_102813_.f_104207_ = true;
        f_102814_.f_104207_ = true;
        f_102811_.f_104207_ = true;
        f_102812_.f_104207_ = true;
        f_102810_.f_104207_ = true;
        f_102808_.f_104207_ = true;
        // Each section uses its own window: torso .10 to .80, arms .12 to .80, legs .25 to .90 and
        // helmet .45 to 1. At value .7 the torso is about .94 while the helmet is about .43, so
        // the helmet closes last.
        float torso = ease((value - .10F) / .70F);
        float arm = ease((value - .12F) / .68F);
        float leg = ease((value - .25F) / .65F);
        float helmet = ease((value - .45F) / .55F);
        extend(f_102808_.m_171324_("helmet"), helmet, 5);
        extend(f_102810_.m_171324_("body_shell"), torso, 0);
        for (var limb : new ModelPart[]{f_102812_, f_102811_}) {
            var left = limb == f_102812_;
            var sleeve = limb.m_171324_(left ? "left_sleeve" : "right_sleeve");
            extend(sleeve, arm, -2);
            // Slim sleeves are scaled to 82% width and moved .35 toward the body to fit the
            // narrower Alex arms.
            sleeve.f_233553_ = (slim ? .82F : 1) * (.6F + .4F * arm);
            sleeve.f_104200_ = slim ? (left ? -.35F : .35F) : 0;
            var gun = limb.m_171324_(left ? "left_cannon" : "right_cannon");
            // A cannon appears only once the sleeve is fully out (above .99) and cannon is above
            // .01; as cannon rises from 0 to 1, its offset moves from 6 to 8.
            gun.f_104207_ = arm > .99F && cannon > .01F;
            gun.f_233553_ = gun.f_233555_ = .65F + .35F * cannon;
            gun.f_233554_ = Math.max(.01F, cannon);
            gun.f_104201_ = 8 - 2 * (1 - cannon);
            gun.f_104200_ = slim ? (left ? -.5F : .5F) : 0;
        }
        extend(f_102814_.m_171324_("left_greave"), leg, -2);
        extend(f_102813_.m_171324_("right_greave"), leg, -2);
        // The vest stays visible at every value, which is why standby still draws the torso.
        f_102810_.m_171324_("vest").f_104207_ = true;
    }

    public void draw(PoseStack stack, MultiBufferSource buffers, int light, float alpha) {
        m_7695_(stack, buffers.m_6299_(RenderType.m_110458_(TEXTURE)), light, OverlayTexture.f_118083_, 1, 1, 1, alpha);
        // The glow pass ignores world light by using full-bright 0xF000F0 and is drawn at 70% of
        // the caller's alpha.
        m_7695_(stack, buffers.m_6299_(RenderType.m_110488_(GLOW)), 0xF000F0, OverlayTexture.f_118083_, 1, 1, 1, alpha * .7F);
        // Draw the helmet as a child of the same player-head transform after the pivot-offset helmet cube.
        var helmet = f_102808_.m_171324_("helmet");
        // The helmet is drawn only when both the head and the helmet part are visible, so at low
        // deployment values it is skipped.
        if (f_102808_.f_104207_ && helmet.f_104207_) {
            stack.m_85836_();
            f_102808_.m_104299_(stack);
            helmet.m_104299_(stack);
            TechJacketHelmet.draw(stack, buffers, light, alpha);
            stack.m_85849_();
        }
    }

}
