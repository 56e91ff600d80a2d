// Stand-in for Minecraft 1.20.1 (net.minecraft.client.model.RabbitModel): only what the stand-in's RabbitRenderer needs.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.animal.Rabbit;

public class RabbitModel<T extends Rabbit> extends EntityModel<T> {
    private final ModelPart root;
    private final ModelPart head;

    public RabbitModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
    }

    public static LayerDefinition m_170882_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("left_hind_foot", CubeListBuilder.m_171558_().m_171514_(26, 24).m_171481_(-1.0F, 5.5F, -3.7F, 2.0F, 1.0F, 7.0F), PartPose.m_171419_(3.0F, 17.5F, 3.7F));
        root.m_171599_("right_hind_foot", CubeListBuilder.m_171558_().m_171514_(8, 24).m_171481_(-1.0F, 5.5F, -3.7F, 2.0F, 1.0F, 7.0F), PartPose.m_171419_(-3.0F, 17.5F, 3.7F));
        root.m_171599_("left_haunch", CubeListBuilder.m_171558_().m_171514_(30, 15).m_171481_(-1.0F, 0.0F, 0.0F, 2.0F, 4.0F, 5.0F), PartPose.m_171423_(3.0F, 17.5F, 3.7F, -0.34906584F, 0.0F, 0.0F));
        root.m_171599_("right_haunch", CubeListBuilder.m_171558_().m_171514_(16, 15).m_171481_(-1.0F, 0.0F, 0.0F, 2.0F, 4.0F, 5.0F), PartPose.m_171423_(-3.0F, 17.5F, 3.7F, -0.34906584F, 0.0F, 0.0F));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3.0F, -2.0F, -10.0F, 6.0F, 5.0F, 10.0F), PartPose.m_171423_(0.0F, 19.0F, 8.0F, -0.34906584F, 0.0F, 0.0F));
        root.m_171599_("left_front_leg", CubeListBuilder.m_171558_().m_171514_(8, 15).m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 7.0F, 2.0F), PartPose.m_171423_(3.0F, 17.0F, -1.0F, -0.19198622F, 0.0F, 0.0F));
        root.m_171599_("right_front_leg", CubeListBuilder.m_171558_().m_171514_(0, 15).m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 7.0F, 2.0F), PartPose.m_171423_(-3.0F, 17.0F, -1.0F, -0.19198622F, 0.0F, 0.0F));
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(32, 0).m_171481_(-2.5F, -4.0F, -5.0F, 5.0F, 4.0F, 5.0F), PartPose.m_171419_(0.0F, 16.0F, -1.0F));
        root.m_171599_("right_ear", CubeListBuilder.m_171558_().m_171514_(52, 0).m_171481_(-2.5F, -9.0F, -1.0F, 2.0F, 5.0F, 1.0F), PartPose.m_171423_(0.0F, 16.0F, -1.0F, 0.0F, -0.2617994F, 0.0F));
        root.m_171599_("left_ear", CubeListBuilder.m_171558_().m_171514_(58, 0).m_171481_(0.5F, -9.0F, -1.0F, 2.0F, 5.0F, 1.0F), PartPose.m_171423_(0.0F, 16.0F, -1.0F, 0.0F, 0.2617994F, 0.0F));
        root.m_171599_("tail", CubeListBuilder.m_171558_().m_171514_(52, 6).m_171481_(-1.5F, -1.5F, 0.0F, 3.0F, 3.0F, 2.0F), PartPose.m_171423_(0.0F, 20.0F, 7.0F, -0.3490659F, 0.0F, 0.0F));
        root.m_171599_("nose", CubeListBuilder.m_171558_().m_171514_(32, 9).m_171481_(-0.5F, -2.5F, -5.5F, 1.0F, 1.0F, 1.0F), PartPose.m_171419_(0.0F, 16.0F, -1.0F));
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /**
     * This stub draws the whole part tree at one size. The game's RabbitModel draws a baby
     * rabbit's head and body apart, shrunk and shifted.
     */
    @Override
    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        root.m_104306_(pose, consumer, light, overlay, r, g, b, a);
    }

    /**
     * Only the head turns here. The game's model also turns the ears and nose with the head, and
     * it swings the haunches, feet and front legs through a jump.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.f_104203_ = headPitch * ((float) Math.PI / 180F);
        head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
    }
}
