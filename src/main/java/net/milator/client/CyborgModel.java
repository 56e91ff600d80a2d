/*
 * Builds, in one constructor call, a layered multi-part model whose box set is chosen by an
 * integer tier, then exposes its named parts for lookup. Each of eleven CubeListBuilders is filled
 * only with the boxes whose tier threshold is met, attached under a fixed name to the mesh root,
 * and the finished mesh is turned into the single ModelPart held in root. Thresholds run from 1 to
 * 4, so tier 0 or below yields every part with no boxes and any tier above 4 yields the same model
 * as tier 4. Instances are immutable after construction; part() only reads from root.
 */
package net.milator.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/**
 * Cyborg mech frame. Every named part is always present; which boxes it
 * contains depends on the tier, so higher tiers add more boxes on top of
 * the lower ones. All parts render from the single shared {@link #TEXTURE}.
 */
public final class CyborgModel {

    /** Texture shared by every part. */
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("sbs", "textures/entity/cyborg_frame.png");

    /**
     * Assigned once, at the end of the constructor, from the completed mesh; part() resolves names
     * against it.
     */
    public final ModelPart root;

    /**
     * Every box is gated by a tier comparison, so the box count grows stepwise: tier 1 gives 59
     * boxes (head 6, right arm 10, cannon 13, twin 13, pod 10, tool 4, jet 4), tier 2 adds 30,
     * tier 3 adds 18, tier 4 adds 2. The jetText argument has no effect on what is built. Each
     * call builds a fresh mesh, so models of different tiers share nothing but TEXTURE.
     */
    public CyborgModel(int tier, boolean jetText) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        CubeListBuilder head = CubeListBuilder.m_171558_();
        if (tier >= 1) head.m_171514_(0, 0).m_171481_(-4.25f, -8.2f, -4.2f, 3.2f, 2.4f, 8.4f);
        if (tier >= 1) head.m_171514_(64, 0).m_171481_(-4.3f, -5.8f, -4.25f, 2.7f, 3.4f, 8.5f);
        if (tier >= 1) head.m_171514_(0, 0).m_171481_(-4.4f, -4.1f, -4.45f, 1.6f, 3.1f, 1.2f);
        if (tier >= 1) head.m_171514_(0, 0).m_171481_(-4.15f, -6.2f, -4.5f, 3.3f, 1.6f, 0.7f);
        if (tier >= 1) head.m_171514_(0, 64).m_171481_(-3.4f, -5.9f, -4.65f, 2.3f, 0.75f, 0.35f);
        if (tier >= 1) head.m_171514_(64, 64).m_171481_(-3.0f, -5.7f, -4.8f, 0.7f, 0.35f, 0.2f);
        if (tier >= 2) head.m_171514_(0, 0).m_171481_(-3.8f, -1.6f, -4.3f, 7.6f, 1.5f, 0.7f);
        if (tier >= 2) head.m_171514_(64, 0).m_171481_(-2.0f, -0.7f, -4.4f, 4.0f, 0.5f, 0.3f);
        // Every part receives the same PartPose.f_171404_, so parts differ from each other only in
        // the boxes they carry.
        root.m_171599_("head", head, PartPose.f_171404_);

        // The body is empty at tier 1: its eighteen tier-2 boxes and six tier-3 boxes make it the
        // part with the most boxes once both thresholds are met.
        CubeListBuilder body = CubeListBuilder.m_171558_();
        if (tier >= 2) body.m_171514_(64, 0).m_171481_(-4.25f, 0.15f, -2.3f, 8.5f, 11.8f, 4.6f);
        if (tier >= 2) body.m_171514_(0, 0).m_171481_(-4.4f, 0.2f, -2.8f, 3.25f, 3.8f, 1.1f);
        if (tier >= 2) body.m_171514_(0, 0).m_171481_(1.15f, 0.2f, -2.8f, 3.25f, 3.8f, 1.1f);
        if (tier >= 2) body.m_171514_(0, 0).m_171481_(-3.6f, 4.2f, -2.85f, 7.2f, 2.5f, 1.15f);
        if (tier >= 2) body.m_171514_(0, 0).m_171481_(-2.8f, 7.1f, -2.8f, 5.6f, 2.8f, 0.9f);
        if (tier >= 2) body.m_171514_(64, 0).m_171481_(-1.6f, 1.1f, -3.1f, 3.2f, 3.2f, 1.0f);
        if (tier >= 2) body.m_171514_(0, 0).m_171481_(-1.35f, 1.4f, -3.35f, 2.7f, 2.7f, 0.6f);
        if (tier >= 2) body.m_171514_(0, 64).m_171481_(-0.95f, 1.85f, -3.8f, 1.9f, 1.7f, 0.55f);
        if (tier >= 2) body.m_171514_(64, 64).m_171481_(-0.3f, 2.25f, -3.99f, 0.6f, 0.6f, 0.25f);
        if (tier >= 2) body.m_171514_(0, 64).m_171481_(-0.65f, 8.0f, -3.05f, 1.3f, 1.3f, 0.45f);
        // These eight boxes come in pairs that differ only in their first argument, -4.2 and 3.6;
        // with the fourth argument 0.6 they mirror each other, since -4.2 + 0.6 = -3.6. The second
        // argument steps by 1.3 (4.7, 6.0, 7.3, 8.6), giving four evenly spaced pairs.
        if (tier >= 2) body.m_171514_(0, 0).m_171481_(-4.2f, 4.7f, -1.8f, 0.6f, 0.6f, 3.8f);
        if (tier >= 2) body.m_171514_(0, 0).m_171481_(3.6f, 4.7f, -1.8f, 0.6f, 0.6f, 3.8f);
        if (tier >= 2) body.m_171514_(0, 0).m_171481_(-4.2f, 6.0f, -1.8f, 0.6f, 0.6f, 3.8f);
        if (tier >= 2) body.m_171514_(0, 0).m_171481_(3.6f, 6.0f, -1.8f, 0.6f, 0.6f, 3.8f);
        if (tier >= 2) body.m_171514_(0, 0).m_171481_(-4.2f, 7.3f, -1.8f, 0.6f, 0.6f, 3.8f);
        if (tier >= 2) body.m_171514_(0, 0).m_171481_(3.6f, 7.3f, -1.8f, 0.6f, 0.6f, 3.8f);
        if (tier >= 2) body.m_171514_(0, 0).m_171481_(-4.2f, 8.6f, -1.8f, 0.6f, 0.6f, 3.8f);
        if (tier >= 2) body.m_171514_(0, 0).m_171481_(3.6f, 8.6f, -1.8f, 0.6f, 0.6f, 3.8f);
        // Tier 3 adds six boxes whose third argument is positive (2.25 to 3.35), unlike the
        // negative values used by the tier-2 body boxes; the last four repeat one size with the
        // second argument stepping by 1.4 from 6.4 to 10.6.
        if (tier >= 3) body.m_171514_(0, 0).m_171481_(-2.8f, 0.9f, 2.25f, 5.6f, 5.2f, 1.4f);
        if (tier >= 3) body.m_171514_(64, 0).m_171481_(-1.1f, 6.2f, 2.3f, 2.2f, 5.1f, 1.2f);
        if (tier >= 3) body.m_171514_(0, 0).m_171481_(-0.7f, 6.4f, 3.35f, 1.4f, 0.6f, 0.45f);
        if (tier >= 3) body.m_171514_(0, 0).m_171481_(-0.7f, 7.8f, 3.35f, 1.4f, 0.6f, 0.45f);
        if (tier >= 3) body.m_171514_(0, 0).m_171481_(-0.7f, 9.2f, 3.35f, 1.4f, 0.6f, 0.45f);
        if (tier >= 3) body.m_171514_(0, 0).m_171481_(-0.7f, 10.6f, 3.35f, 1.4f, 0.6f, 0.45f);
        root.m_171599_("body", body, PartPose.f_171404_);

        // All ten right-arm boxes are present from tier 1, one tier before the left arm.
        CubeListBuilder rightArm = CubeListBuilder.m_171558_();
        if (tier >= 1) rightArm.m_171514_(64, 0).m_171481_(-3.18f, -1.8f, -2.2f, 4.36f, 11.85f, 4.4f);
        if (tier >= 1) rightArm.m_171514_(0, 0).m_171481_(-3.5f, -2.5f, -2.55f, 5.0f, 2.5f, 5.1f);
        if (tier >= 1) rightArm.m_171514_(0, 0).m_171481_(-3.25f, 0.25f, -2.55f, 4.5f, 3.15f, 5.1f);
        if (tier >= 1) rightArm.m_171514_(64, 0).m_171481_(-3.4f, 3.8f, -2.45f, 4.8f, 1.1f, 4.9f);
        if (tier >= 1) rightArm.m_171514_(0, 64).m_171481_(-2.4f, 1.25f, -2.8f, 1.7f, 0.7f, 0.3f);
        if (tier >= 1) rightArm.m_171514_(0, 0).m_171481_(-3.35f, 5.1f, -2.7f, 4.7f, 3.8f, 5.4f);
        if (tier >= 1) rightArm.m_171514_(0, 0).m_171481_(-3.1f, 9.0f, -2.3f, 4.2f, 1.7f, 4.6f);
        if (tier >= 1) rightArm.m_171514_(64, 0).m_171481_(-2.9f, 5.7f, -2.82f, 3.8f, 0.4f, 0.3f);
        if (tier >= 1) rightArm.m_171514_(64, 0).m_171481_(-2.9f, 6.8f, -2.82f, 3.8f, 0.4f, 0.3f);
        if (tier >= 1) rightArm.m_171514_(64, 0).m_171481_(-2.9f, 7.9f, -2.82f, 3.8f, 0.4f, 0.3f);
        root.m_171599_("right_arm", rightArm, PartPose.f_171404_);

        // Same ten boxes as the right arm in the same order, each first argument shifted by +2
        // (for example -3.18 becomes -1.18), and gated at tier 2 instead of tier 1; an edit to one
        // arm's box must be mirrored here with that offset to keep them matching.
        CubeListBuilder leftArm = CubeListBuilder.m_171558_();
        if (tier >= 2) leftArm.m_171514_(64, 0).m_171481_(-1.18f, -1.8f, -2.2f, 4.36f, 11.85f, 4.4f);
        if (tier >= 2) leftArm.m_171514_(0, 0).m_171481_(-1.5f, -2.5f, -2.55f, 5.0f, 2.5f, 5.1f);
        if (tier >= 2) leftArm.m_171514_(0, 0).m_171481_(-1.25f, 0.25f, -2.55f, 4.5f, 3.15f, 5.1f);
        if (tier >= 2) leftArm.m_171514_(64, 0).m_171481_(-1.4f, 3.8f, -2.45f, 4.8f, 1.1f, 4.9f);
        if (tier >= 2) leftArm.m_171514_(0, 64).m_171481_(-0.4f, 1.25f, -2.8f, 1.7f, 0.7f, 0.3f);
        if (tier >= 2) leftArm.m_171514_(0, 0).m_171481_(-1.35f, 5.1f, -2.7f, 4.7f, 3.8f, 5.4f);
        if (tier >= 2) leftArm.m_171514_(0, 0).m_171481_(-1.1f, 9.0f, -2.3f, 4.2f, 1.7f, 4.6f);
        if (tier >= 2) leftArm.m_171514_(64, 0).m_171481_(-0.9f, 5.7f, -2.82f, 3.8f, 0.4f, 0.3f);
        if (tier >= 2) leftArm.m_171514_(64, 0).m_171481_(-0.9f, 6.8f, -2.82f, 3.8f, 0.4f, 0.3f);
        if (tier >= 2) leftArm.m_171514_(64, 0).m_171481_(-0.9f, 7.9f, -2.82f, 3.8f, 0.4f, 0.3f);
        root.m_171599_("left_arm", leftArm, PartPose.f_171404_);

        // Both legs use identical argument lists; nothing separates them but the name they are
        // registered under. Six boxes appear at tier 3.
        CubeListBuilder rightLeg = CubeListBuilder.m_171558_();
        if (tier >= 3) rightLeg.m_171514_(64, 0).m_171481_(-2.2f, 0.2f, -2.2f, 4.4f, 11.8f, 4.4f);
        if (tier >= 3) rightLeg.m_171514_(0, 0).m_171481_(-2.45f, 0.3f, -2.5f, 4.9f, 4.1f, 5.0f);
        if (tier >= 3) rightLeg.m_171514_(0, 0).m_171481_(-2.6f, 4.8f, -2.8f, 5.2f, 2.15f, 1.4f);
        if (tier >= 3) rightLeg.m_171514_(0, 64).m_171481_(-0.7f, 5.3f, -3.1f, 1.4f, 1.05f, 0.35f);
        if (tier >= 3) rightLeg.m_171514_(0, 0).m_171481_(-2.3f, 7.5f, -2.65f, 4.6f, 2.7f, 5.3f);
        if (tier >= 3) rightLeg.m_171514_(0, 0).m_171481_(-2.45f, 10.3f, -3.35f, 4.9f, 2.2f, 5.8f);
        // The only tier-4 boxes in the model are this one and its twin on the left leg, so tier 4
        // differs from tier 3 by exactly two boxes.
        if (tier >= 4) rightLeg.m_171514_(0, 64).m_171481_(-0.6f, 8.0f, -2.85f, 1.2f, 1.7f, 0.3f);
        root.m_171599_("right_leg", rightLeg, PartPose.f_171404_);

        CubeListBuilder leftLeg = CubeListBuilder.m_171558_();
        if (tier >= 3) leftLeg.m_171514_(64, 0).m_171481_(-2.2f, 0.2f, -2.2f, 4.4f, 11.8f, 4.4f);
        if (tier >= 3) leftLeg.m_171514_(0, 0).m_171481_(-2.45f, 0.3f, -2.5f, 4.9f, 4.1f, 5.0f);
        if (tier >= 3) leftLeg.m_171514_(0, 0).m_171481_(-2.6f, 4.8f, -2.8f, 5.2f, 2.15f, 1.4f);
        if (tier >= 3) leftLeg.m_171514_(0, 64).m_171481_(-0.7f, 5.3f, -3.1f, 1.4f, 1.05f, 0.35f);
        if (tier >= 3) leftLeg.m_171514_(0, 0).m_171481_(-2.3f, 7.5f, -2.65f, 4.6f, 2.7f, 5.3f);
        if (tier >= 3) leftLeg.m_171514_(0, 0).m_171481_(-2.45f, 10.3f, -3.35f, 4.9f, 2.2f, 5.8f);
        if (tier >= 4) leftLeg.m_171514_(0, 64).m_171481_(-0.6f, 8.0f, -2.85f, 1.2f, 1.7f, 0.3f);
        root.m_171599_("left_leg", leftLeg, PartPose.f_171404_);

        CubeListBuilder cannon = CubeListBuilder.m_171558_();
        if (tier >= 1) cannon.m_171514_(64, 0).m_171481_(-3.8f, 5.0f, -2.9f, 5.6f, 6.4f, 5.8f);
        if (tier >= 1) cannon.m_171514_(0, 0).m_171481_(-4.2f, 5.4f, -3.3f, 6.4f, 2.1f, 6.6f);
        if (tier >= 1) cannon.m_171514_(64, 0).m_171481_(-3.3f, 9.5f, -2.4f, 4.6f, 3.7f, 4.8f);
        if (tier >= 1) cannon.m_171514_(0, 64).m_171481_(-2.4f, 12.3f, -1.4f, 2.8f, 0.6f, 2.8f);
        if (tier >= 1) cannon.m_171514_(0, 0).m_171481_(-4.3f, 8.0f, -2.8f, 1.6f, 5.4f, 1.6f);
        if (tier >= 1) cannon.m_171514_(0, 64).m_171481_(-4.0f, 9.8f, -2.92f, 0.8f, 2.3f, 0.25f);
        if (tier >= 1) cannon.m_171514_(0, 0).m_171481_(0.7f, 8.0f, -2.8f, 1.6f, 5.4f, 1.6f);
        if (tier >= 1) cannon.m_171514_(0, 64).m_171481_(1.0f, 9.8f, -2.92f, 0.8f, 2.3f, 0.25f);
        if (tier >= 1) cannon.m_171514_(0, 0).m_171481_(-4.3f, 8.0f, 1.3f, 1.6f, 5.4f, 1.6f);
        if (tier >= 1) cannon.m_171514_(0, 64).m_171481_(-4.0f, 9.8f, 1.18f, 0.8f, 2.3f, 0.25f);
        if (tier >= 1) cannon.m_171514_(0, 0).m_171481_(0.7f, 8.0f, 1.3f, 1.6f, 5.4f, 1.6f);
        if (tier >= 1) cannon.m_171514_(0, 64).m_171481_(1.0f, 9.8f, 1.18f, 0.8f, 2.3f, 0.25f);
        if (tier >= 1) cannon.m_171514_(64, 64).m_171481_(-1.7f, 12.65f, -0.7f, 1.4f, 0.35f, 1.4f);
        root.m_171599_("cannon", cannon, PartPose.f_171404_);

        // Copy of the cannon's thirteen boxes with every first argument shifted by +2 (for example
        // -3.8 becomes -1.8 and 0.7 becomes 2.7); the other arguments and the tier gate are
        // unchanged, so the two parts stay the same shape.
        CubeListBuilder twin = CubeListBuilder.m_171558_();
        if (tier >= 1) twin.m_171514_(64, 0).m_171481_(-1.8f, 5.0f, -2.9f, 5.6f, 6.4f, 5.8f);
        if (tier >= 1) twin.m_171514_(0, 0).m_171481_(-2.2f, 5.4f, -3.3f, 6.4f, 2.1f, 6.6f);
        if (tier >= 1) twin.m_171514_(64, 0).m_171481_(-1.3f, 9.5f, -2.4f, 4.6f, 3.7f, 4.8f);
        if (tier >= 1) twin.m_171514_(0, 64).m_171481_(-0.4f, 12.3f, -1.4f, 2.8f, 0.6f, 2.8f);
        if (tier >= 1) twin.m_171514_(0, 0).m_171481_(-2.3f, 8.0f, -2.8f, 1.6f, 5.4f, 1.6f);
        if (tier >= 1) twin.m_171514_(0, 64).m_171481_(-2.0f, 9.8f, -2.92f, 0.8f, 2.3f, 0.25f);
        if (tier >= 1) twin.m_171514_(0, 0).m_171481_(2.7f, 8.0f, -2.8f, 1.6f, 5.4f, 1.6f);
        if (tier >= 1) twin.m_171514_(0, 64).m_171481_(3.0f, 9.8f, -2.92f, 0.8f, 2.3f, 0.25f);
        if (tier >= 1) twin.m_171514_(0, 0).m_171481_(-2.3f, 8.0f, 1.3f, 1.6f, 5.4f, 1.6f);
        if (tier >= 1) twin.m_171514_(0, 64).m_171481_(-2.0f, 9.8f, 1.18f, 0.8f, 2.3f, 0.25f);
        if (tier >= 1) twin.m_171514_(0, 0).m_171481_(2.7f, 8.0f, 1.3f, 1.6f, 5.4f, 1.6f);
        if (tier >= 1) twin.m_171514_(0, 64).m_171481_(3.0f, 9.8f, 1.18f, 0.8f, 2.3f, 0.25f);
        if (tier >= 1) twin.m_171514_(64, 64).m_171481_(0.3f, 12.65f, -0.7f, 1.4f, 0.35f, 1.4f);
        root.m_171599_("twin", twin, PartPose.f_171404_);

        CubeListBuilder pod = CubeListBuilder.m_171558_();
        if (tier >= 1) pod.m_171514_(64, 0).m_171481_(-5.2f, -1.0f, 1.0f, 3.8f, 4.0f, 4.5f);
        if (tier >= 1) pod.m_171514_(0, 0).m_171481_(-5.4f, -1.4f, 0.8f, 4.2f, 0.9f, 5.0f);
        if (tier >= 1) pod.m_171514_(0, 64).m_171481_(-4.5f, -1.8f, 1.6f, 1.15f, 0.6f, 1.15f);
        if (tier >= 1) pod.m_171514_(0, 64).m_171481_(-4.5f, -1.8f, 3.5f, 1.15f, 0.6f, 1.15f);
        if (tier >= 1) pod.m_171514_(0, 64).m_171481_(-2.7f, -1.8f, 1.6f, 1.15f, 0.6f, 1.15f);
        if (tier >= 1) pod.m_171514_(0, 64).m_171481_(-2.7f, -1.8f, 3.5f, 1.15f, 0.6f, 1.15f);
        if (tier >= 1) pod.m_171514_(0, 0).m_171481_(1.4f, -1.0f, 1.0f, 3.8f, 3.8f, 4.5f);
        if (tier >= 1) pod.m_171514_(64, 0).m_171481_(1.9f, -1.5f, 1.5f, 2.8f, 0.65f, 3.5f);
        if (tier >= 1) pod.m_171514_(0, 64).m_171481_(2.3f, -1.9f, 2.0f, 1.0f, 0.55f, 1.0f);
        if (tier >= 1) pod.m_171514_(0, 64).m_171481_(3.7f, -1.9f, 2.0f, 1.0f, 0.55f, 1.0f);
        root.m_171599_("pod", pod, PartPose.f_171404_);

        CubeListBuilder tool = CubeListBuilder.m_171558_();
        if (tier >= 1) tool.m_171514_(64, 0).m_171481_(-2.0f, 6.0f, -3.1f, 4.0f, 3.9f, 1.7f);
        if (tier >= 1) tool.m_171514_(0, 0).m_171481_(-2.3f, 6.2f, -3.3f, 0.7f, 4.8f, 2.0f);
        if (tier >= 1) tool.m_171514_(0, 0).m_171481_(1.6f, 6.2f, -3.3f, 0.7f, 4.8f, 2.0f);
        if (tier >= 1) tool.m_171514_(0, 64).m_171481_(-0.7f, 7.0f, -3.45f, 1.4f, 2.3f, 0.4f);
        root.m_171599_("tool", tool, PartPose.f_171404_);

        CubeListBuilder jets = CubeListBuilder.m_171558_();
        if (tier >= 1) jets.m_171514_(64, 0).m_171481_(-1.7f, 8.3f, 2.3f, 3.4f, 3.5f, 2.8f);
        if (tier >= 1) jets.m_171514_(0, 0).m_171481_(-2.0f, 10.5f, 2.0f, 4.0f, 1.5f, 3.4f);
        if (tier >= 1) jets.m_171514_(0, 64).m_171481_(-1.35f, 11.85f, 2.65f, 2.7f, 0.35f, 2.1f);
        if (tier >= 1) jets.m_171514_(64, 64).m_171481_(-0.6f, 12.15f, 3.1f, 1.2f, 0.3f, 1.2f);
        // Registered as "jet", not "jets"; part() must be called with this string.
        root.m_171599_("jet", jets, PartPose.f_171404_);

        // Runs after all eleven parts have been attached to the mesh, so the resulting root
        // contains every one of them; the two 128 arguments are fixed and do not vary with tier.
        this.root = LayerDefinition.m_171565_(mesh, 128, 128).m_171564_();
    }

    /**
     * Looks up one of the eleven names registered in the constructor: head, body, right_arm,
     * left_arm, right_leg, left_leg, cannon, twin, pod, tool or jet. Because every name is added
     * at every tier, a lookup by one of these names never depends on the tier, though the part
     * found may hold no boxes.
     */
    public ModelPart part(String name) {
        return root.m_171324_(name);
    }
}
