// Stand-in for Minecraft 1.20.1 (net.minecraft.client.model.QuadrupedModel): only what is called.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class QuadrupedModel<T extends Entity> extends AgeableListModel<T> {
    protected final ModelPart f_103492_;
    protected final ModelPart f_103493_;
    protected final ModelPart f_170852_;
    protected final ModelPart f_170853_;
    protected final ModelPart f_170854_;
    protected final ModelPart f_170855_;

    protected QuadrupedModel(ModelPart root, boolean scaleHead, float babyYHeadOffset, float babyZHeadOffset, float babyHeadScale, float babyBodyScale, int bodyYOffset) {
        super(scaleHead, babyYHeadOffset, babyZHeadOffset, babyHeadScale, babyBodyScale, bodyYOffset);
        this.f_103492_ = root.m_171324_("head");
        this.f_103493_ = root.m_171324_("body");
        this.f_170852_ = root.m_171324_("right_hind_leg");
        this.f_170853_ = root.m_171324_("left_hind_leg");
        this.f_170854_ = root.m_171324_("right_front_leg");
        this.f_170855_ = root.m_171324_("left_front_leg");
    }

    @Override
    protected Iterable<ModelPart> m_5607_() {
        return List.of(f_103492_);
    }

    @Override
    protected Iterable<ModelPart> m_5608_() {
        return List.of(f_103493_, f_170852_, f_170853_, f_170854_, f_170855_);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        f_103492_.f_104203_ = headPitch * ((float) Math.PI / 180F);
        f_103492_.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        f_170852_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        f_170853_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
        f_170854_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
        f_170855_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
    }
}
