/*
 * Builds an armor model as a tree of named parts and returns it baked. Each call starts a new
 * mesh. Seven groups hang off its root, and body, arms and legs each get one or two nested groups
 * that are then filled with textured boxes. Each child call returns the PartDefinition that later
 * calls attach to, so a group must exist before any of its contents are added. Nothing is kept
 * between calls: the mesh is local and the class has no fields. The last step bakes the whole tree
 * against a 256 by 128 texture into the returned part.
 */
package net.milator.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Builds the tech jacket armor model: a humanoid bone layout with vest, body shell,
 * sleeve, cannon and greave groups, baked on a 256x128 texture.
 *
 * The same geometry is built regardless of the slim flag.
 */
public final class TechJacketModels {

    /**
     * Builds and bakes a whole new part tree on every call and returns its root. Nothing is
     * cached, so a caller that wants one shared instance has to keep the returned part itself.
     */
    public static ModelPart bake(boolean slim) {
        // The mesh is a local, so separate calls never share or disturb each other's parts.
        // Everything added below belongs to this one definition until it is baked in the return
        // statement.
        MeshDefinition mesh = new MeshDefinition();
        // Root of the mesh. The seven top-level groups attach to it directly, and every box in the
        // model is reached through one of them.
        PartDefinition root = mesh.m_171576_();

        // Top-level bone groups.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The hat group gets an empty cube list and nothing is ever attached to it, so it is a
        // named part with no geometry. Like head and body, its all-zero pose leaves it on the root
        // origin with no rotation.
        root.m_171599_("hat",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Body keeps the root origin and no rotation, so vest and body_shell boxes are written
        // directly in root coordinates. For example, the undersuit's x range of -4.12 to 4.12 is
        // centered on the root's x 0.
        PartDefinition body = root.m_171599_("body",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // A pose's first three values offset a group from its parent and the last three rotate it;
        // every rotation in this file is zero. The left arm pivots at (5, 2, 0), so a left sleeve
        // box starting at x -1.12 begins at x 3.88 in root space.
        PartDefinition left_arm = root.m_171599_("left_arm",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The right arm pivot mirrors the left one at x -5. The right sleeve boxes center on x -1
        // where the left ones center on +1, so the geometry of both arms ends up 6 units from the
        // body's center line.
        PartDefinition right_arm = root.m_171599_("right_arm",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(-5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Legs pivot at x ±1.9 and y 12 in root space. Greave box coordinates start from that
        // pivot, so a box at local y 0 sits at root y 12.
        PartDefinition left_leg = root.m_171599_("left_leg",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The right leg differs from the left only in the sign of its x pivot. Its greave contents
        // further down repeat the left greave's numbers exactly, so any off-center piece lands on
        // the same local side of both legs.
        PartDefinition right_leg = root.m_171599_("right_leg",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.9F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Vest and body_shell both sit under body with zero poses, so their boxes share one
        // coordinate frame. A box can be moved from one group to the other without changing where
        // it appears.
        PartDefinition vest = body.m_171599_("vest",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // body_shell is a sibling of vest, not its child, so it inherits only body's transform. A
        // pose given to vest would leave the shell boxes in place.
        PartDefinition body_shell = body.m_171599_("body_shell",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The sleeve's zero pose puts its boxes directly in left_arm's frame. This means the
        // sleeve numbers are measured from the arm pivot at (5, 2, 0).
        PartDefinition left_sleeve = left_arm.m_171599_("left_sleeve",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The two cannon groups are the only nested groups with a non-zero offset. Here it is 8
        // along y inside left_arm, so housing_91 starting at local y -1.0 begins at arm y 7.0, and
        // at root y 9.0 once the arm's own offset of 2 is added.
        PartDefinition left_cannon = left_arm.m_171599_("left_cannon",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The greave has a zero pose under its leg, so its ribbed leg box, at -2.1 to 2.1 on both
        // x and z, is centered on the leg pivot.
        PartDefinition left_greave = left_leg.m_171599_("left_greave",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Plays the same role under right_arm as left_sleeve does under left_arm, with the same
        // zero pose, so right sleeve numbers are measured from the (-5, 2, 0) pivot.
        PartDefinition right_sleeve = right_arm.m_171599_("right_sleeve",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Gets the same (0, 8, 0) offset as the left cannon, with no negation. The two cannons
        // therefore differ only through their box x values and their arm pivots.
        PartDefinition right_cannon = right_arm.m_171599_("right_cannon",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The zero pose makes the right greave's numbers relative to the right leg pivot at (-1.9,
        // 12, 0). Copying them from the left greave therefore translates the pieces rather than
        // reflecting them.
        PartDefinition right_greave = right_leg.m_171599_("right_greave",
                CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // "head" group contents
        head.m_171599_("helmet",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // "vest" group contents (64 parts)
        vest.m_171599_("undersuit_0",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 0)
                        .m_171481_(-4.12F, -0.05F, -2.16F, 8.24F, 12.12F, 4.32F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Each box named as an edge here pairs with the box after it. The second box is 0.12
        // smaller on each side in x and y, keeps the same depth, and is shifted 0.12 toward
        // negative z. Here the width goes from 4.1 to 4.1 - 0.24 = 3.86, the height from 4.14 to
        // 3.9, and z from -2.73 to -2.85. Resizing one box of a pair without the other breaks that
        // inset.
        vest.m_171599_("pectoral_edge_1",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-4.36F, 0.53F, -2.73F, 4.1F, 4.14F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // A box's first three numbers are its corner and the last three its size, so this plate
        // spans x -4.24 to -0.38. Its texture origin (0,0) differs from its edge's (192,0), so the
        // two boxes of the pair sample different parts of the sheet.
        vest.m_171599_("pectoral_2",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-4.24F, 0.65F, -2.85F, 3.86F, 3.9F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Follows the same 0.12 inset with a thin 0.4 depth. The edge covers y 0.08 to 0.97 and
        // the inner bevel covers y 0.2 to 0.85.
        vest.m_171599_("upper_bevel_edge_3",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-4.36F, 0.08F, -2.5F, 4.1F, 0.89F, 0.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("upper_bevel_4",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(-4.24F, 0.2F, -2.62F, 3.86F, 0.65F, 0.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // In the chevron pair the edge spans x -2.77 to -0.33 and the inner box spans -2.65 to
        // -0.45. Their twins on the positive x half reflect these across x 0.
        vest.m_171599_("lower_chevron_edge_5",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-2.77F, 3.93F, -2.7F, 2.44F, 0.89F, 0.45F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("lower_chevron_6",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-2.65F, 4.05F, -2.82F, 2.2F, 0.65F, 0.45F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The two port slots sit at y 1.3 and 1.85, each 0.18 tall, leaving a 0.37 gap. Their z
        // range of -2.93 to -2.83 reaches 0.02 into the pectoral plate, whose front is at -2.85,
        // so the slots touch it with no gap.
        vest.m_171599_("chest_port_7",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-3.5F, 1.3F, -2.93F, 0.5F, 0.18F, 0.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("chest_port_8",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-3.5F, 1.85F, -2.93F, 0.5F, 0.18F, 0.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The four hose pieces step 0.75 toward negative x (-1.9, -2.65, -3.4, -4.15) and 0.2 down
        // in y (6.05, 5.85, 5.65, 5.45). Each hose is 0.7 by 0.58 by 0.62, and a collar box
        // follows each one.
        vest.m_171599_("rib_hose_9",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-1.9F, 6.05F, -2.7F, 0.7F, 0.58F, 0.62F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Each collar is offset from its hose by +0.18 in x and -0.06 in y and z. It is 0.7 tall
        // against the hose's 0.58, so it covers y 5.99 to 6.69 and overhangs the hose's 6.05 to
        // 6.63 by 0.06 at both ends. Keep that offset when moving a hose.
        vest.m_171599_("hose_collar_10",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(-1.72F, 5.99F, -2.76F, 0.28F, 0.7F, 0.72F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("rib_hose_11",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-2.65F, 5.85F, -2.7F, 0.7F, 0.58F, 0.62F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("hose_collar_12",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(-2.47F, 5.79F, -2.76F, 0.28F, 0.7F, 0.72F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("rib_hose_13",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-3.4F, 5.65F, -2.7F, 0.7F, 0.58F, 0.62F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("hose_collar_14",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(-3.22F, 5.59F, -2.76F, 0.28F, 0.7F, 0.72F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // This is the last hose of the row. It spans x -4.15 to -3.45, just past the undersuit's
        // side at -4.12.
        vest.m_171599_("rib_hose_15",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-4.15F, 5.45F, -2.7F, 0.7F, 0.58F, 0.62F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("hose_collar_16",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(-3.97F, 5.39F, -2.76F, 0.28F, 0.7F, 0.72F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The rail is 0.9 wide and 3.9 deep, covering z -1.7 to 2.2 and y -0.5 to 0.3. Its twin on
        // the other half is the exact reflection, at 3.15 to 4.05.
        vest.m_171599_("shoulder_rail_17",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-4.05F, -0.5F, -1.7F, 0.9F, 0.8F, 3.9F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The side rib spans x -4.37 to -3.87, so it stands 0.25 beyond the undersuit side at
        // -4.12. It runs from y 5.25 to 9.85.
        vest.m_171599_("side_rib_18",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(-4.37F, 5.25F, -1.6F, 0.5F, 4.6F, 3.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // From here to the sternum, the positive x half mostly repeats the left half reflected
        // across x 0. A box starting at x a with width w becomes one starting at -(a + w); for
        // this edge, -(-4.36 + 4.1) = 0.26. A change to one side needs the matching change on its
        // twin.
        vest.m_171599_("pectoral_edge_19",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(0.26F, 0.53F, -2.73F, 4.1F, 4.14F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("pectoral_20",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(0.38F, 0.65F, -2.85F, 3.86F, 3.9F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("upper_bevel_edge_21",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(0.26F, 0.08F, -2.5F, 4.1F, 0.89F, 0.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("upper_bevel_22",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(0.38F, 0.2F, -2.62F, 3.86F, 0.65F, 0.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("lower_chevron_edge_23",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(0.33F, 3.93F, -2.7F, 2.44F, 0.89F, 0.45F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("lower_chevron_24",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(0.45F, 4.05F, -2.82F, 2.2F, 0.65F, 0.45F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("chest_port_25",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(3.0F, 1.3F, -2.93F, 0.5F, 0.18F, 0.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("chest_port_26",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(3.0F, 1.85F, -2.93F, 0.5F, 0.18F, 0.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The right hoses reflect the left ones and keep the same y steps. rib_hose_27 spans 1.2
        // to 1.9, the negation of rib_hose_9's -1.9 to -1.2, and both start at y 6.05.
        vest.m_171599_("rib_hose_27",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(1.2F, 6.05F, -2.7F, 0.7F, 0.58F, 0.62F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Right collars keep the same +0.18 x offset from their hose that the left ones use,
        // rather than being reflected. This collar therefore spans 1.38 to 1.66 inside its hose's
        // 1.2 to 1.9.
        vest.m_171599_("hose_collar_28",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(1.38F, 5.99F, -2.76F, 0.28F, 0.7F, 0.72F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("rib_hose_29",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(1.95F, 5.85F, -2.7F, 0.7F, 0.58F, 0.62F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("hose_collar_30",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(2.13F, 5.79F, -2.76F, 0.28F, 0.7F, 0.72F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("rib_hose_31",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(2.7F, 5.65F, -2.7F, 0.7F, 0.58F, 0.62F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("hose_collar_32",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(2.88F, 5.59F, -2.76F, 0.28F, 0.7F, 0.72F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("rib_hose_33",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(3.45F, 5.45F, -2.7F, 0.7F, 0.58F, 0.62F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("hose_collar_34",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(3.63F, 5.39F, -2.76F, 0.28F, 0.7F, 0.72F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Reflection of the left shoulder rail: -(-4.05 + 0.9) = 3.15, with identical y and z.
        vest.m_171599_("shoulder_rail_35",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(3.15F, -0.5F, -1.7F, 0.9F, 0.8F, 3.9F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Reflection of the left side rib: -(-4.37 + 0.5) = 3.87, covering x 3.87 to 4.37.
        vest.m_171599_("side_rib_36",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(3.87F, 5.25F, -1.6F, 0.5F, 4.6F, 3.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The sternum strip is centered on x 0 (-0.32 to 0.32) and runs from y 0.8 to 4.15. Its
        // front at z -3.05 stands 0.2 ahead of the pectoral plates at -2.85.
        vest.m_171599_("sternum_Y_37",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(-0.32F, 0.8F, -3.05F, 0.64F, 3.35F, 0.27F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Each box of the core stack starting here is centered on x 0; for example, -1.15 + 2.3 /
        // 2 = 0. The stack stays symmetric as long as each box is resized about its center.
        vest.m_171599_("core_edge_38",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.15F, 4.5F, -3.0F, 2.3F, 1.75F, 0.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // This box and core_40 follow the 0.12 inset rule. The width goes from 2.08 to 2.08 - 0.24
        // = 1.84, y from 4.53 to 4.65, and z from -2.98 to -3.1.
        vest.m_171599_("core_edge_39",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.04F, 4.53F, -2.98F, 2.08F, 1.62F, 0.52F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("core_40",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-0.92F, 4.65F, -3.1F, 1.84F, 1.38F, 0.52F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The lens reaches z -3.2, the smallest z of any vest box. It spans -3.2 to -3.05, so it
        // overlaps core_40's front, which begins at -3.1, by 0.05.
        vest.m_171599_("core_lens_41",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(-0.4F, 4.95F, -3.2F, 0.8F, 0.6F, 0.15F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Six plates step 0.72 in y from 6.4 to 10.0. Each is 0.53 tall, which leaves 0.19 gaps,
        // and the last one ends at 10.53. The texture origin alternates between (128,64) and
        // (192,0), so neighbouring plates sample different tiles.
        vest.m_171599_("abdomen_lamella_42",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(-1.55F, 6.4F, -2.48F, 3.1F, 0.53F, 0.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("abdomen_lamella_43",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.55F, 7.12F, -2.48F, 3.1F, 0.53F, 0.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("abdomen_lamella_44",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(-1.55F, 7.84F, -2.48F, 3.1F, 0.53F, 0.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("abdomen_lamella_45",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.55F, 8.56F, -2.48F, 3.1F, 0.53F, 0.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("abdomen_lamella_46",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(-1.55F, 9.28F, -2.48F, 3.1F, 0.53F, 0.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("abdomen_lamella_47",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.55F, 10.0F, -2.48F, 3.1F, 0.53F, 0.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The waist band is 7.6 wide and centered (-3.8 to 3.8). It covers y 10.8 to 11.5,
        // starting 0.27 past the last plate's end at 10.53.
        vest.m_171599_("waist_front_48",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-3.8F, 10.8F, -2.65F, 7.6F, 0.7F, 0.55F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The clasp is 1.5 wide, centered, and spans y 10.72 to 11.6, overhanging the band by 0.08
        // on one end and 0.1 on the other. Its front at z -2.82 stands 0.17 ahead of the band's
        // -2.65.
        vest.m_171599_("clasp_49",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-0.75F, 10.72F, -2.82F, 1.5F, 0.88F, 0.3F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Back boxes have positive z, but the inset rule still shifts the inner box toward
        // negative z. backbone_51 spans z 2.2 to 2.85 while this edge spans 2.32 to 2.97, so on
        // the back the edge box carries the outermost face.
        vest.m_171599_("backbone_edge_50",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-2.32F, 0.18F, 2.32F, 4.64F, 7.44F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("backbone_51",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-2.2F, 0.3F, 2.2F, 4.4F, 7.2F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The fold pair follows the inset rule: the edge is 2.24 by 6.04 and the inner box 2.0 by
        // 5.8. The twin on the positive half starts at -(-3.82 + 2.24) = 1.58.
        vest.m_171599_("back_folds_edge_52",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-3.82F, 1.08F, 2.47F, 2.24F, 6.04F, 0.55F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("back_folds_53",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-3.7F, 1.2F, 2.35F, 2.0F, 5.8F, 0.55F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The four vents step 0.75 in y (2.0, 2.75, 3.5, 4.25), each 0.25 tall. Their x range of
        // -3.35 to -2.05 sits 0.35 inside the fold's -3.7 to -1.7 on both sides. Their z range
        // starts at 2.95, 0.05 beyond the fold's back face at 2.9.
        vest.m_171599_("back_vent_54",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(-3.35F, 2.0F, 2.95F, 1.3F, 0.25F, 0.15F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("back_vent_55",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(-3.35F, 2.75F, 2.95F, 1.3F, 0.25F, 0.15F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("back_vent_56",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(-3.35F, 3.5F, 2.95F, 1.3F, 0.25F, 0.15F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("back_vent_57",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(-3.35F, 4.25F, 2.95F, 1.3F, 0.25F, 0.15F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Reflected fold edge. It spans 1.58 to 3.82, the negation of -3.82 to -1.58, with
        // identical y and z.
        vest.m_171599_("back_folds_edge_58",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(1.58F, 1.08F, 2.47F, 2.24F, 6.04F, 0.55F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("back_folds_59",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(1.7F, 1.2F, 2.35F, 2.0F, 5.8F, 0.55F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The right vents at 2.05 to 3.35 negate the left ones' -3.35 to -2.05 and repeat the same
        // four y steps.
        vest.m_171599_("back_vent_60",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(2.05F, 2.0F, 2.95F, 1.3F, 0.25F, 0.15F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("back_vent_61",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(2.05F, 2.75F, 2.95F, 1.3F, 0.25F, 0.15F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("back_vent_62",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(2.05F, 3.5F, 2.95F, 1.3F, 0.25F, 0.15F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        vest.m_171599_("back_vent_63",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(2.05F, 4.25F, 2.95F, 1.3F, 0.25F, 0.15F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // "body_shell" group contents (7 parts)
        body_shell.m_171599_("collar_64",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-2.6F, -0.6F, -2.35F, 5.2F, 0.8F, 4.7F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The hip pair spans y 9.88 to 13.27, reaching about 1.2 beyond the undersuit's end at
        // 12.07. The inset rule gives the inner plate its 2.6 by 3.15 face.
        body_shell.m_171599_("hip_edge_65",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-4.02F, 9.88F, -2.76F, 2.84F, 3.39F, 0.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        body_shell.m_171599_("hip_66",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-3.9F, 10.0F, -2.88F, 2.6F, 3.15F, 0.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The flank lock spans x -4.65 to -3.85, which is further out than the undersuit (-4.12)
        // and the vest side rib (-4.37), making it the outermost body box on that side. Its y
        // range of 7.8 to 9.8 lies within the side rib's 5.25 to 9.85.
        body_shell.m_171599_("flank_lock_67",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-4.65F, 7.8F, -1.7F, 0.8F, 2.0F, 3.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Reflected hip edge: -(-4.02 + 2.84) = 1.18, so it covers 1.18 to 4.02.
        body_shell.m_171599_("hip_edge_68",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(1.18F, 9.88F, -2.76F, 2.84F, 3.39F, 0.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        body_shell.m_171599_("hip_69",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(1.3F, 10.0F, -2.88F, 2.6F, 3.15F, 0.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Reflected flank lock: -(-4.65 + 0.8) = 3.85, covering 3.85 to 4.65.
        body_shell.m_171599_("flank_lock_70",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(3.85F, 7.8F, -1.7F, 0.8F, 2.0F, 3.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // "left_sleeve" group contents (20 parts)
        left_sleeve.m_171599_("ribbed_arm_71",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(-1.12F, -2.1F, -2.12F, 4.24F, 12.3F, 4.24F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Apart from the knuckles, the left sleeve's boxes, such as this pauldron pair (-1.92 to
        // 3.92, and -1.8 to 3.8 for the inner box), are centered on x 1.0. With the arm pivot at x
        // 5, that puts the sleeve at root x 6.
        left_sleeve.m_171599_("pauldron_edge_72",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.92F, -2.77F, -2.53F, 5.84F, 2.94F, 5.3F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_sleeve.m_171599_("pauldron_73",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-1.8F, -2.65F, -2.65F, 5.6F, 2.7F, 5.3F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The shoulder bevel edge starts at y -3.22, the smallest y in the sleeve. The inner bevel
        // spans -3.1 to -2.45, inset 0.12 per the pair rule.
        left_sleeve.m_171599_("shoulder_bevel_edge_74",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.52F, -3.22F, -2.08F, 5.04F, 0.89F, 4.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_sleeve.m_171599_("shoulder_bevel_75",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-1.4F, -3.1F, -2.2F, 4.8F, 0.65F, 4.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The disc is centered on x 1.0 (-1.4 to 3.4). Its z range of -2.95 to -2.45 places it 0.3
        // ahead of the pauldron front at -2.65, and its y range of -1.4 to -0.55 falls inside the
        // pauldron's -2.65 to 0.05.
        left_sleeve.m_171599_("shoulder_disc_76",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-1.4F, -1.4F, -2.95F, 4.8F, 0.85F, 0.5F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The upper arm edge covers y 0.48 to 4.22, and the inner plate after it covers 0.6 to
        // 4.1.
        left_sleeve.m_171599_("upper_arm_edge_77",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.42F, 0.48F, -2.43F, 4.84F, 3.74F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_sleeve.m_171599_("upper_arm_78",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-1.3F, 0.6F, -2.55F, 4.6F, 3.5F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The three ribs step 0.45 in y (4.3, 4.75, 5.2), each 0.2 tall with 0.25 gaps. Their 4.44
        // by 4.5 footprint overhangs the ribbed arm's 4.24 by 4.24 by 0.1 in x and 0.13 in z on
        // each side.
        left_sleeve.m_171599_("elbow_rib_79",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 0)
                        .m_171481_(-1.22F, 4.3F, -2.25F, 4.44F, 0.2F, 4.5F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_sleeve.m_171599_("elbow_rib_80",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 0)
                        .m_171481_(-1.22F, 4.75F, -2.25F, 4.44F, 0.2F, 4.5F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_sleeve.m_171599_("elbow_rib_81",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 0)
                        .m_171481_(-1.22F, 5.2F, -2.25F, 4.44F, 0.2F, 4.5F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The forearm edge covers y 5.88 to 10.12, starting 0.48 after the last rib ends at 5.4.
        // The inner plate after it covers 6.0 to 10.0.
        left_sleeve.m_171599_("forearm_edge_82",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.62F, 5.88F, -2.58F, 5.24F, 4.24F, 0.8F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_sleeve.m_171599_("forearm_83",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-1.5F, 6.0F, -2.7F, 5.0F, 4.0F, 0.8F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The gauntlet covers y 9.4 to 10.6, so it overlaps the forearm plates' lower part. Its
        // 4.5 by 4.7 footprint is centered on x 1.0 and z 0.
        left_sleeve.m_171599_("gauntlet_84",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-1.25F, 9.4F, -2.35F, 4.5F, 1.2F, 4.7F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The four knuckles are 0.7 wide and step 0.9 from x -0.75, leaving 0.2 gaps: -0.75 to
        // -0.05, 0.15 to 0.85, 1.05 to 1.75, and 1.95 to 2.65. Their z range of -2.55 to -2.2
        // stands 0.2 ahead of the gauntlet front at -2.35.
        left_sleeve.m_171599_("knuckle_85",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(-0.75F, 9.55F, -2.55F, 0.7F, 0.9F, 0.35F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_sleeve.m_171599_("knuckle_86",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(0.15F, 9.55F, -2.55F, 0.7F, 0.9F, 0.35F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_sleeve.m_171599_("knuckle_87",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(1.05F, 9.55F, -2.55F, 0.7F, 0.9F, 0.35F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_sleeve.m_171599_("knuckle_88",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(1.95F, 9.55F, -2.55F, 0.7F, 0.9F, 0.35F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The lens spans x 0.35 to 1.65, centered on 1.0. Its z range of -2.88 to -2.68 overlaps
        // the inner forearm plate's front at -2.7 by 0.02.
        left_sleeve.m_171599_("wrist_lens_89",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(0.35F, 7.0F, -2.88F, 1.3F, 1.2F, 0.2F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The piston covers x 2.57 to 3.03 and z 1.8 to 2.5, reaching 0.38 past the ribbed arm's
        // back face at 2.12.
        left_sleeve.m_171599_("tricep_piston_90",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(2.57F, 0.5F, 1.8F, 0.46F, 5.0F, 0.7F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // "left_cannon" group contents (14 parts)
        left_cannon.m_171599_("housing_91",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.75F, -1.0F, -2.75F, 5.5F, 6.8F, 5.5F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The two shroud pairs together span x -1.57 to 3.57, symmetric about 1.0 like the
        // housing's -1.75 to 3.75. Each edge/inner pair follows the 0.12 inset rule.
        left_cannon.m_171599_("split_shroud_edge_92",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.57F, -0.62F, -2.88F, 1.84F, 6.24F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The inner shroud spans x -1.45 to 0.15. Its front at z -3.0 stands 0.25 ahead of the
        // housing front at -2.75.
        left_cannon.m_171599_("split_shroud_93",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-1.45F, -0.5F, -3.0F, 1.6F, 6.0F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_cannon.m_171599_("split_shroud_edge_94",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(1.73F, -0.62F, -2.88F, 1.84F, 6.24F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_cannon.m_171599_("split_shroud_95",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(1.85F, -0.5F, -3.0F, 1.6F, 6.0F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The four barrels form a 2 by 2 grid. Columns sit at x -1.0 to 0.1 and 1.9 to 3.0
        // (symmetric about 1.0), rows at z -2.0 to -0.9 and 0.9 to 2.0 (symmetric about 0). Each
        // barrel runs y 4.8 to 8.5.
        left_cannon.m_171599_("barrel_96",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-1.0F, 4.8F, -2.0F, 1.1F, 3.7F, 1.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The muzzle is inset 0.13 on each side of its barrel (1.1 - 0.26 = 0.84). It starts at y
        // 8.52, 0.02 past the barrel's end at 8.5, and forms a separate 0.15 thick cap.
        left_cannon.m_171599_("muzzle_97",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(-0.87F, 8.52F, -1.87F, 0.84F, 0.15F, 0.84F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // This is the second barrel of the same column, at z 0.9 instead of -2.0. Its muzzle keeps
        // the 0.13 inset: 0.9 + 0.13 = 1.03.
        left_cannon.m_171599_("barrel_98",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-1.0F, 4.8F, 0.9F, 1.1F, 3.7F, 1.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_cannon.m_171599_("muzzle_99",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(-0.87F, 8.52F, 1.03F, 0.84F, 0.15F, 0.84F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // This is the second column at x 1.9. Its muzzles start at 1.9 + 0.13 = 2.03.
        left_cannon.m_171599_("barrel_100",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(1.9F, 4.8F, -2.0F, 1.1F, 3.7F, 1.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_cannon.m_171599_("muzzle_101",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(2.03F, 8.52F, -1.87F, 0.84F, 0.15F, 0.84F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_cannon.m_171599_("barrel_102",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(1.9F, 4.8F, 0.9F, 1.1F, 3.7F, 1.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_cannon.m_171599_("muzzle_103",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(2.03F, 8.52F, 1.03F, 0.84F, 0.15F, 0.84F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The chamber spans x -0.1 to 2.1, centered on 1.0. Its z range of -3.1 to -2.75 ends
        // exactly at the housing front, so the two touch without overlapping.
        left_cannon.m_171599_("chamber_104",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(-0.1F, 2.4F, -3.1F, 2.2F, 1.7F, 0.35F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // "left_greave" group contents (17 parts)
        left_greave.m_171599_("ribbed_leg_105",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(-2.1F, -0.1F, -2.1F, 4.2F, 12.2F, 4.2F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The thigh pair follows the inset rule (4.94 to 4.7 wide, y -0.02 to 0.1). It lies over
        // the ribbed leg, which spans y -0.1 to 12.1.
        left_greave.m_171599_("thigh_edge_106",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-2.47F, -0.02F, -2.4F, 4.94F, 4.64F, 0.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_greave.m_171599_("thigh_107",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-2.35F, 0.1F, -2.52F, 4.7F, 4.4F, 0.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // This box does not follow the edge pair rule. It is a side plate at x -2.55 to -2.0, 3.6
        // deep, and since the right greave repeats these numbers, it sits on the negative x side
        // of both legs.
        left_greave.m_171599_("thigh_edge_108",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-2.55F, 0.6F, -1.8F, 0.55F, 3.4F, 3.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The kneecap pair follows the inset rule. The inner cap spans z -2.85 to -2.05 and y 4.6
        // to 6.45.
        left_greave.m_171599_("kneecap_edge_109",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.92F, 4.48F, -2.73F, 3.84F, 2.09F, 0.8F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_greave.m_171599_("kneecap_110",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-1.8F, 4.6F, -2.85F, 3.6F, 1.85F, 0.8F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The knee joint is centered on x (-0.75 to 0.75). Its z range of -2.96 to -2.76 stands
        // 0.11 ahead of the kneecap front at -2.85.
        left_greave.m_171599_("knee_joint_111",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(-0.75F, 5.0F, -2.96F, 1.5F, 0.9F, 0.2F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The shin edge covers y 6.78 to 10.52, and the inner plate after it covers 6.9 to 10.4.
        left_greave.m_171599_("shin_edge_112",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-2.5F, 6.78F, -2.4F, 5.0F, 3.74F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_greave.m_171599_("shin_113",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-2.38F, 6.9F, -2.52F, 4.76F, 3.5F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The two vents sit at y 7.5 and 8.15. Their z range of -2.7 to -2.52 ends exactly on the
        // shin plate's front face at -2.52, so they sit flush against it.
        left_greave.m_171599_("shin_vent_114",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.0F, 7.5F, -2.7F, 2.0F, 0.2F, 0.18F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_greave.m_171599_("shin_vent_115",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.0F, 8.15F, -2.7F, 2.0F, 0.2F, 0.18F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The heel spans z 1.35 to 2.55, reaching 0.45 past the ribbed leg's back face at 2.1. It
        // covers y 9.2 to 11.7.
        left_greave.m_171599_("heel_116",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-2.3F, 9.2F, 1.35F, 4.6F, 2.5F, 1.2F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The boot pair is 5.6 deep; the edge covers z -3.03 to 2.57. The inner boot spans y 10.3
        // to 12.2 after the 0.12 inset.
        left_greave.m_171599_("boot_edge_117",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-2.57F, 10.18F, -3.03F, 5.14F, 2.14F, 5.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        left_greave.m_171599_("boot_118",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-2.45F, 10.3F, -3.15F, 4.9F, 1.9F, 5.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The sole covers y 12.05 to 12.4 with a 5.0 by 5.7 footprint. The rim after it starts at
        // 12.4, where the sole ends, so the stack below continues without a gap.
        left_greave.m_171599_("sole_119",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-2.5F, 12.05F, -3.2F, 5.0F, 0.35F, 5.7F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The rim is 2.9 square and centered (-1.45 to 1.45) over y 12.4 to 12.62.
        left_greave.m_171599_("exhaust_rim_120",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-1.45F, 12.4F, -1.4F, 2.9F, 0.22F, 2.9F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The exhaust starts at y 12.63, 0.01 after the rim ends, and is 1.8 wide, inside the
        // rim's 2.9.
        left_greave.m_171599_("exhaust_121",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(-0.9F, 12.63F, -0.85F, 1.8F, 0.15F, 1.8F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // "right_sleeve" group contents (20 parts)
        right_sleeve.m_171599_("ribbed_arm_122",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(-3.12F, -2.1F, -2.12F, 4.24F, 12.3F, 4.24F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Every right sleeve box except the piston is its left counterpart moved 2 along negative
        // x (this edge goes from -1.92 to -3.92). For boxes centered on x 1 that equals a
        // reflection, so the sleeve centers on -1, outward from the -5 pivot.
        right_sleeve.m_171599_("pauldron_edge_123",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-3.92F, -2.77F, -2.53F, 5.84F, 2.94F, 5.3F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("pauldron_124",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-3.8F, -2.65F, -2.65F, 5.6F, 2.7F, 5.3F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("shoulder_bevel_edge_125",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-3.52F, -3.22F, -2.08F, 5.04F, 0.89F, 4.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("shoulder_bevel_126",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-3.4F, -3.1F, -2.2F, 4.8F, 0.65F, 4.4F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("shoulder_disc_127",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-3.4F, -1.4F, -2.95F, 4.8F, 0.85F, 0.5F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("upper_arm_edge_128",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-3.42F, 0.48F, -2.43F, 4.84F, 3.74F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("upper_arm_129",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-3.3F, 0.6F, -2.55F, 4.6F, 3.5F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("elbow_rib_130",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 0)
                        .m_171481_(-3.22F, 4.3F, -2.25F, 4.44F, 0.2F, 4.5F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("elbow_rib_131",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 0)
                        .m_171481_(-3.22F, 4.75F, -2.25F, 4.44F, 0.2F, 4.5F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("elbow_rib_132",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 0)
                        .m_171481_(-3.22F, 5.2F, -2.25F, 4.44F, 0.2F, 4.5F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("forearm_edge_133",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-3.62F, 5.88F, -2.58F, 5.24F, 4.24F, 0.8F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("forearm_134",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-3.5F, 6.0F, -2.7F, 5.0F, 4.0F, 0.8F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("gauntlet_135",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-3.25F, 9.4F, -2.35F, 4.5F, 1.2F, 4.7F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The knuckles take the same -2 shift (-2.75, -1.85, -0.95, -0.05), so they keep the 0.9
        // step and 0.2 gaps of the left hand.
        right_sleeve.m_171599_("knuckle_136",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(-2.75F, 9.55F, -2.55F, 0.7F, 0.9F, 0.35F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("knuckle_137",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(-1.85F, 9.55F, -2.55F, 0.7F, 0.9F, 0.35F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("knuckle_138",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(-0.95F, 9.55F, -2.55F, 0.7F, 0.9F, 0.35F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_sleeve.m_171599_("knuckle_139",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(-0.05F, 9.55F, -2.55F, 0.7F, 0.9F, 0.35F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The lens spans x -1.65 to -0.35. This is both the reflection and the -2 shift of the
        // left lens, because that lens is centered on 1.0.
        right_sleeve.m_171599_("wrist_lens_140",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(-1.65F, 7.0F, -2.88F, 1.3F, 1.2F, 0.2F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The piston is reflected instead of shifted: -(2.57 + 0.46) = -3.03. A -2 shift would
        // have put it at 0.57.
        right_sleeve.m_171599_("tricep_piston_141",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 64)
                        .m_171481_(-3.03F, 0.5F, 1.8F, 0.46F, 5.0F, 0.7F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // "right_cannon" group contents (14 parts)
        right_cannon.m_171599_("housing_142",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-3.75F, -1.0F, -2.75F, 5.5F, 6.8F, 5.5F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Every right cannon box is its left twin moved 2 along negative x; the housing goes from
        // -1.75 to -3.75. The group offset itself is the same (0, 8, 0).
        right_cannon.m_171599_("split_shroud_edge_143",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-3.57F, -0.62F, -2.88F, 1.84F, 6.24F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_cannon.m_171599_("split_shroud_144",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-3.45F, -0.5F, -3.0F, 1.6F, 6.0F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The second shroud pair moves from 1.73 to 1.73 - 2 = -0.27, keeping the pair symmetric
        // about x -1.0.
        right_cannon.m_171599_("split_shroud_edge_145",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-0.27F, -0.62F, -2.88F, 1.84F, 6.24F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_cannon.m_171599_("split_shroud_146",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-0.15F, -0.5F, -3.0F, 1.6F, 6.0F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Barrel columns sit at x -3.0 and -0.1, symmetric about -1.0, with the same z rows as the
        // left cannon.
        right_cannon.m_171599_("barrel_147",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-3.0F, 4.8F, -2.0F, 1.1F, 3.7F, 1.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_cannon.m_171599_("muzzle_148",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(-2.87F, 8.52F, -1.87F, 0.84F, 0.15F, 0.84F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_cannon.m_171599_("barrel_149",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-3.0F, 4.8F, 0.9F, 1.1F, 3.7F, 1.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_cannon.m_171599_("muzzle_150",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(-2.87F, 8.52F, 1.03F, 0.84F, 0.15F, 0.84F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The muzzle keeps the 0.13 inset from its barrel: -0.1 + 0.13 = 0.03.
        right_cannon.m_171599_("barrel_151",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-0.1F, 4.8F, -2.0F, 1.1F, 3.7F, 1.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_cannon.m_171599_("muzzle_152",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(0.03F, 8.52F, -1.87F, 0.84F, 0.15F, 0.84F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_cannon.m_171599_("barrel_153",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-0.1F, 4.8F, 0.9F, 1.1F, 3.7F, 1.1F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_cannon.m_171599_("muzzle_154",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(0.03F, 8.52F, 1.03F, 0.84F, 0.15F, 0.84F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The chamber spans x -2.1 to 0.1, centered on -1.0, and touches the housing front at z
        // -2.75.
        right_cannon.m_171599_("chamber_155",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(-2.1F, 2.4F, -3.1F, 2.2F, 1.7F, 0.35F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // "right_greave" group contents (17 parts)
        right_greave.m_171599_("ribbed_leg_156",
                CubeListBuilder.m_171558_()
                        .m_171514_(128, 64)
                        .m_171481_(-2.1F, -0.1F, -2.1F, 4.2F, 12.2F, 4.2F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Each right greave box copies its left counterpart's numbers exactly. With leg pivots at
        // ±1.9, the two greaves are translated copies, not reflections, in root space.
        right_greave.m_171599_("thigh_edge_157",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-2.47F, -0.02F, -2.4F, 4.94F, 4.64F, 0.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("thigh_158",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-2.35F, 0.1F, -2.52F, 4.7F, 4.4F, 0.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("thigh_edge_159",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-2.55F, 0.6F, -1.8F, 0.55F, 3.4F, 3.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("kneecap_edge_160",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.92F, 4.48F, -2.73F, 3.84F, 2.09F, 0.8F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("kneecap_161",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-1.8F, 4.6F, -2.85F, 3.6F, 1.85F, 0.8F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("knee_joint_162",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(-0.75F, 5.0F, -2.96F, 1.5F, 0.9F, 0.2F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("shin_edge_163",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-2.5F, 6.78F, -2.4F, 5.0F, 3.74F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("shin_164",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-2.38F, 6.9F, -2.52F, 4.76F, 3.5F, 0.65F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("shin_vent_165",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.0F, 7.5F, -2.7F, 2.0F, 0.2F, 0.18F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("shin_vent_166",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-1.0F, 8.15F, -2.7F, 2.0F, 0.2F, 0.18F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("heel_167",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-2.3F, 9.2F, 1.35F, 4.6F, 2.5F, 1.2F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("boot_edge_168",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-2.57F, 10.18F, -3.03F, 5.14F, 2.14F, 5.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("boot_169",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-2.45F, 10.3F, -3.15F, 4.9F, 1.9F, 5.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("sole_170",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 0)
                        .m_171481_(-2.5F, 12.05F, -3.2F, 5.0F, 0.35F, 5.7F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("exhaust_rim_171",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 0)
                        .m_171481_(-1.45F, 12.4F, -1.4F, 2.9F, 0.22F, 2.9F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        right_greave.m_171599_("exhaust_172",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 64)
                        .m_171481_(-0.9F, 12.63F, -0.85F, 1.8F, 0.15F, 1.8F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Bakes the layer with a 256 by 128 texture. The texture origins used above (u of 0, 64,
        // 128 or 192 and v of 0 or 64) each start one of eight 64 by 64 tiles. A box unwraps to
        // 2*(w+d) by d+h; the undersuit needs 2*(8.24+4.32) = 25.12 by 16.44, which fits within
        // its tile.
        return LayerDefinition.m_171565_(mesh, 256, 128).m_171564_();
    }
}
