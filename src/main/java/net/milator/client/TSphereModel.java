/*
 * Builds the geometry for a boxy "sphere" made only of axis-aligned boxes: a central cube, a
 * detailed panel on each of four side faces, plainer lids on top and bottom, eight corner caps and
 * one extra emitter on a single face. The single static method adds 69 named parts to one root
 * part definition, in a fixed order, and then turns the mesh into a ModelPart. It holds no fields,
 * so nothing is shared between calls and no setup call is needed first.
 */
package net.milator.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Final, with no fields and no constructor call needed, so it serves only as a holder for the
 * static builder below.
 */
public final class TSphereModel {
	/**
	 * Creates a new MeshDefinition on every call, so each returned ModelPart is a separate tree.
	 * All values are literals, so there is no input to check and no failure path in this code;
	 * changing the part shapes means editing the numbers below. Each of the 69 part names is
	 * distinct, and the side faces are told apart by the suffixes _0 to _3.
	 */
	public static ModelPart bake() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();
		// Read as a corner followed by extents, the six floats give a cube spanning -5 to 5 on
		// each axis. The other parts are placed against this cube. Every part in this method uses
		// the same PartPose constant, so parts differ only in their builder values.
		partdefinition.m_171599_("core", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-5.0F, -5.0F, -5.0F, 10.0F, 10.0F, 10.0F), PartPose.f_171404_);
		// Face 0 sits on the negative z side of the core. The panel runs from z -5.75 to -4.95
		// (thickness 0.8). It reaches 0.75 past the core's face and is 8.8 wide, 0.6 less than the
		// core's 10.
		partdefinition.m_171599_("panel_0", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-4.4F, -4.4F, -5.75F, 8.8F, 8.8F, 0.8F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_top_0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.3F, -4.3F, -5.72F, 8.6F, 0.32F, 0.16F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_bottom_0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.3F, 3.98F, -5.72F, 8.6F, 0.32F, 0.16F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_left_0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.3F, -3.98F, -5.72F, 0.32F, 7.96F, 0.16F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_right_0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(3.98F, -3.98F, -5.72F, 0.32F, 7.96F, 0.16F), PartPose.f_171404_);
		// The border pieces are 0.15 larger on every side than the T pieces that follow. The
		// border bar spans x -3.75 to 3.75 and the T bar spans -3.6 to 3.6, which leaves a 0.15
		// outline around the T.
		partdefinition.m_171599_("T_border_bar_0", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-3.75F, -3.55F, -5.96F, 7.5F, 2.15F, 0.16F), PartPose.f_171404_);
		partdefinition.m_171599_("T_border_stem_0", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-1.5F, -1.77F, -5.96F, 3.0F, 5.2F, 0.16F), PartPose.f_171404_);
		// The T pieces start at z -5.99, which is 0.03 further out than the border's -5.96. Their
		// front face therefore lies in a different plane from the border behind them.
		partdefinition.m_171599_("T_bar_0", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-3.6F, -3.4F, -5.99F, 7.2F, 1.85F, 0.08F), PartPose.f_171404_);
		partdefinition.m_171599_("T_stem_0", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.35F, -1.62F, -5.99F, 2.7F, 4.9F, 0.08F), PartPose.f_171404_);
		// The socket spans x -3.25 to -1.85. The sensor inside it starts 0.23 in from each of its
		// x and y edges and sticks out to z -6.04, further than any other face-0 detail except the
		// emitter core.
		partdefinition.m_171599_("sensor_socket_0", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-3.25F, 2.25F, -5.99F, 1.4F, 1.05F, 0.15F), PartPose.f_171404_);
		partdefinition.m_171599_("sensor_0", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-3.02F, 2.48F, -6.04F, 0.85F, 0.52F, 0.15F), PartPose.f_171404_);
		partdefinition.m_171599_("vent_0", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(1.85F, 2.4F, -5.98F, 1.3F, 0.35F, 0.15F), PartPose.f_171404_);
		// Face 1 repeats face 0 turned a quarter turn about the vertical axis, mapping (x, z) to
		// (z, -x). For example, the face-0 socket centre (x -2.55, z about -6) becomes x about -6,
		// z 2.55, which matches sensor_socket_1's z range of 1.85 to 3.25. The same map takes face
		// 1 to face 2 and face 2 to face 3.
		partdefinition.m_171599_("panel_1", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-5.75F, -4.4F, -4.4F, 0.8F, 8.8F, 8.8F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_top_1", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-5.72F, -4.3F, -4.3F, 0.16F, 0.32F, 8.6F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_bottom_1", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-5.72F, 3.98F, -4.3F, 0.16F, 0.32F, 8.6F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_left_1", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-5.72F, -3.98F, 3.98F, 0.16F, 7.96F, 0.32F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_right_1", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-5.72F, -3.98F, -4.3F, 0.16F, 7.96F, 0.32F), PartPose.f_171404_);
		partdefinition.m_171599_("T_border_bar_1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-5.96F, -3.55F, -3.75F, 0.16F, 2.15F, 7.5F), PartPose.f_171404_);
		partdefinition.m_171599_("T_border_stem_1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-5.96F, -1.77F, -1.5F, 0.16F, 5.2F, 3.0F), PartPose.f_171404_);
		partdefinition.m_171599_("T_bar_1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-5.99F, -3.4F, -3.6F, 0.08F, 1.85F, 7.2F), PartPose.f_171404_);
		partdefinition.m_171599_("T_stem_1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-5.99F, -1.62F, -1.35F, 0.08F, 4.9F, 2.7F), PartPose.f_171404_);
		partdefinition.m_171599_("sensor_socket_1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-5.99F, 2.25F, 1.85F, 0.15F, 1.05F, 1.4F), PartPose.f_171404_);
		partdefinition.m_171599_("sensor_1", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-6.04F, 2.48F, 2.17F, 0.15F, 0.52F, 0.85F), PartPose.f_171404_);
		partdefinition.m_171599_("vent_1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-5.98F, 2.4F, -3.15F, 0.15F, 0.35F, 1.3F), PartPose.f_171404_);
		// Face 2 is the opposite of face 0. Its panel runs from z 4.95 to 5.75, the mirror of face
		// 0's -5.75 to -4.95.
		partdefinition.m_171599_("panel_2", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-4.4F, -4.4F, 4.95F, 8.8F, 8.8F, 0.8F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_top_2", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.3F, -4.3F, 5.56F, 8.6F, 0.32F, 0.16F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_bottom_2", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.3F, 3.98F, 5.56F, 8.6F, 0.32F, 0.16F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_left_2", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(3.98F, -3.98F, 5.56F, 0.32F, 7.96F, 0.16F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_right_2", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.3F, -3.98F, 5.56F, 0.32F, 7.96F, 0.16F), PartPose.f_171404_);
		partdefinition.m_171599_("T_border_bar_2", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-3.75F, -3.55F, 5.8F, 7.5F, 2.15F, 0.16F), PartPose.f_171404_);
		partdefinition.m_171599_("T_border_stem_2", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-1.5F, -1.77F, 5.8F, 3.0F, 5.2F, 0.16F), PartPose.f_171404_);
		partdefinition.m_171599_("T_bar_2", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-3.6F, -3.4F, 5.91F, 7.2F, 1.85F, 0.08F), PartPose.f_171404_);
		partdefinition.m_171599_("T_stem_2", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.35F, -1.62F, 5.91F, 2.7F, 4.9F, 0.08F), PartPose.f_171404_);
		partdefinition.m_171599_("sensor_socket_2", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(1.85F, 2.25F, 5.84F, 1.4F, 1.05F, 0.15F), PartPose.f_171404_);
		partdefinition.m_171599_("sensor_2", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(2.17F, 2.48F, 5.89F, 0.85F, 0.52F, 0.15F), PartPose.f_171404_);
		partdefinition.m_171599_("vent_2", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-3.15F, 2.4F, 5.83F, 1.3F, 0.35F, 0.15F), PartPose.f_171404_);
		// Face 3 is the opposite of face 1, on the positive x side. Its socket lands at z -3.25 to
		// -1.85 after the same quarter turn from face 2.
		partdefinition.m_171599_("panel_3", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(4.95F, -4.4F, -4.4F, 0.8F, 8.8F, 8.8F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_top_3", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(5.56F, -4.3F, -4.3F, 0.16F, 0.32F, 8.6F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_bottom_3", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(5.56F, 3.98F, -4.3F, 0.16F, 0.32F, 8.6F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_left_3", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(5.56F, -3.98F, -4.3F, 0.16F, 7.96F, 0.32F), PartPose.f_171404_);
		partdefinition.m_171599_("rim_right_3", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(5.56F, -3.98F, 3.98F, 0.16F, 7.96F, 0.32F), PartPose.f_171404_);
		partdefinition.m_171599_("T_border_bar_3", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(5.8F, -3.55F, -3.75F, 0.16F, 2.15F, 7.5F), PartPose.f_171404_);
		partdefinition.m_171599_("T_border_stem_3", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(5.8F, -1.77F, -1.5F, 0.16F, 5.2F, 3.0F), PartPose.f_171404_);
		partdefinition.m_171599_("T_bar_3", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(5.91F, -3.4F, -3.6F, 0.08F, 1.85F, 7.2F), PartPose.f_171404_);
		partdefinition.m_171599_("T_stem_3", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(5.91F, -1.62F, -1.35F, 0.08F, 4.9F, 2.7F), PartPose.f_171404_);
		partdefinition.m_171599_("sensor_socket_3", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(5.84F, 2.25F, -3.25F, 0.15F, 1.05F, 1.4F), PartPose.f_171404_);
		partdefinition.m_171599_("sensor_3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(5.89F, 2.48F, -3.02F, 0.15F, 0.52F, 0.85F), PartPose.f_171404_);
		partdefinition.m_171599_("vent_3", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(5.83F, 2.4F, 1.85F, 0.15F, 0.35F, 1.3F), PartPose.f_171404_);
		// The lids cap the negative and positive y sides with the same 0.8-thick panel and a T
		// with its border. They have no rims, sensor or vent. The lid T pieces are 0.25 thick,
		// against 0.16 for the border, and start 0.02 further out, so the T stands above the
		// border.
		partdefinition.m_171599_("lid_-1", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-4.4F, -5.75F, -4.4F, 8.8F, 0.8F, 8.8F), PartPose.f_171404_);
		partdefinition.m_171599_("lid_T_border_bar_-1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-3.75F, -5.96F, -3.55F, 7.5F, 0.16F, 2.15F), PartPose.f_171404_);
		partdefinition.m_171599_("lid_T_border_stem_-1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-1.5F, -5.96F, -1.77F, 3.0F, 0.16F, 5.2F), PartPose.f_171404_);
		partdefinition.m_171599_("lid_T_bar_-1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-3.6F, -5.98F, -3.4F, 7.2F, 0.25F, 1.85F), PartPose.f_171404_);
		partdefinition.m_171599_("lid_T_stem_-1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.35F, -5.98F, -1.62F, 2.7F, 0.25F, 4.9F), PartPose.f_171404_);
		// This lid mirrors lid_-1. It spans y 4.95 to 5.75, and its T layers start at 5.71 and
		// 5.73.
		partdefinition.m_171599_("lid_1", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-4.4F, 4.95F, -4.4F, 8.8F, 0.8F, 8.8F), PartPose.f_171404_);
		partdefinition.m_171599_("lid_T_border_bar_1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-3.75F, 5.71F, -3.55F, 7.5F, 0.16F, 2.15F), PartPose.f_171404_);
		partdefinition.m_171599_("lid_T_border_stem_1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-1.5F, 5.71F, -1.77F, 3.0F, 0.16F, 5.2F), PartPose.f_171404_);
		partdefinition.m_171599_("lid_T_bar_1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-3.6F, 5.73F, -3.4F, 7.2F, 0.25F, 1.85F), PartPose.f_171404_);
		partdefinition.m_171599_("lid_T_stem_1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.35F, 5.73F, -1.62F, 2.7F, 0.25F, 4.9F), PartPose.f_171404_);
		// The name suffixes give the sign of x, y and z for each corner. Each cap is 0.5 on a side
		// and starts at ±5.05 or 4.55, so it spans -5.05 to -4.55 or 4.55 to 5.05. That covers the
		// core's corner at ±5 with 0.05 showing outside.
		partdefinition.m_171599_("corner_-1_-1_-1", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-5.05F, -5.05F, -5.05F, 0.5F, 0.5F, 0.5F), PartPose.f_171404_);
		partdefinition.m_171599_("corner_-1_-1_1", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-5.05F, -5.05F, 4.55F, 0.5F, 0.5F, 0.5F), PartPose.f_171404_);
		partdefinition.m_171599_("corner_-1_1_-1", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-5.05F, 4.55F, -5.05F, 0.5F, 0.5F, 0.5F), PartPose.f_171404_);
		partdefinition.m_171599_("corner_-1_1_1", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-5.05F, 4.55F, 4.55F, 0.5F, 0.5F, 0.5F), PartPose.f_171404_);
		partdefinition.m_171599_("corner_1_-1_-1", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(4.55F, -5.05F, -5.05F, 0.5F, 0.5F, 0.5F), PartPose.f_171404_);
		partdefinition.m_171599_("corner_1_-1_1", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(4.55F, -5.05F, 4.55F, 0.5F, 0.5F, 0.5F), PartPose.f_171404_);
		partdefinition.m_171599_("corner_1_1_-1", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(4.55F, 4.55F, -5.05F, 0.5F, 0.5F, 0.5F), PartPose.f_171404_);
		partdefinition.m_171599_("corner_1_1_1", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(4.55F, 4.55F, 4.55F, 0.5F, 0.5F, 0.5F), PartPose.f_171404_);
		// The emitter appears only on face 0. The emitter core is inset 0.35 in x from the
		// emitter's edges and reaches z -6.05, the furthest any part sticks out on the negative z
		// side.
		partdefinition.m_171599_("emitter", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-0.7F, 3.25F, -5.99F, 1.4F, 0.55F, 0.17F), PartPose.f_171404_);
		partdefinition.m_171599_("emitter_core", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-0.35F, 3.38F, -6.05F, 0.7F, 0.2F, 0.18F), PartPose.f_171404_);
		// Each part's builder takes an integer pair, and the largest pairs used are 192 across and
		// 64 down. All of them fall inside the 256 by 128 passed here, and parts of one kind share
		// the same pair.
		return LayerDefinition.m_171565_(meshdefinition, 256, 128).m_171564_();
	}
}
