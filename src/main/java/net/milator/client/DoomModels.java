/*
 * Builds two armoured, caped character rigs and bakes one of them on request. bake picks a mesh by
 * the slim flag, wraps it in a layer sized 256 by 256, bakes the root and returns whatever
 * DoomMask.attach makes of it. steve() and alex() each fill a fresh MeshDefinition: a root with
 * head, body, two arms, two legs and an empty hat, with named box elements hung under those groups
 * and a cape of seven two-segment strips under body. The two builders differ only in arm pivot
 * height and arm box geometry; head, body, leg and cape data match value for value. No state is
 * kept between calls, so each bake builds and bakes a new tree.
 */
package net.milator.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Doom Steve and Alex mesh definitions.
 *
 * Both variants use a 256x256 texture; the baked root is passed through
 * {@link DoomMask#attach}.
 */
public final class DoomModels {

    /** Bake either the Steve or Alex Doom rig as a root ModelPart. */
    public static ModelPart bake(boolean slim) {
        // The 256 by 256 size covers every integer sheet position used below. Those positions only
        // take x values 0, 64, 128 or 192 and y values 0 or 64, so all elements draw from the top
        // half of the sheet and many elements share one position.
        LayerDefinition layer = LayerDefinition.m_171565_(mesh(slim), 256, 256);
        // Baking runs once per call on the mesh just built. The unattached root is never returned;
        // callers only get the result of DoomMask.attach. Calling bake twice gives two independent
        // part trees.
        return DoomMask.attach(layer.m_171564_());
    }

    /** Slim arms select the Alex mesh, otherwise Steve. */
    static MeshDefinition mesh(boolean slim) {
        // Both builders use the same element names and the same nesting. Either result can
        // therefore be searched by name in the same way, and only box sizes and positions differ
        // between the two.
        return slim ? alex() : steve();
    }

    /**
     * Steve: nested per-element pivot objects.
     */
    static MeshDefinition steve() {
        // A new definition is made on every call, so Steve and Alex trees never share part
        // definitions. Repeated calls never share them either.
        MeshDefinition m = new MeshDefinition();
        // Every top-level group hangs from this root. Its seven children are head, body, left_arm,
        // right_arm, left_leg, right_leg and hat, and no other top-level names are added.
        PartDefinition root = m.m_171576_();

        // head and body get an empty cube list and an all-zero pose, so they hold no geometry and
        // sit at the root origin. They act only as pivots for their children: turning head turns
        // the whole hood, and turning body turns the hauberk, chain and cape together.
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The arms pivot 5 units either side of centre at height 2. Every arm element below is
        // placed relative to that point, so moving a pivot moves the whole arm without touching
        // its boxes.
        PartDefinition leftArm = root.m_171599_("left_arm", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(5f, 2f, 0f, 0f, 0f, 0f));
        PartDefinition rightArm = root.m_171599_("right_arm", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-5f, 2f, 0f, 0f, 0f, 0f));
        // The legs pivot at x ±1.9 and y 12, and y grows downward in this tree. Leg element y
        // values start at 0 and run down from the hip: chain_right_leg spans y 0 to 12 in leg
        // space, which is 12 to 24 from the root.
        PartDefinition leftLeg = root.m_171599_("left_leg", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(1.9f, 12f, 0f, 0f, 0f, 0f));
        PartDefinition rightLeg = root.m_171599_("right_leg", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-1.9f, 12f, 0f, 0f, 0f, 0f));
        // hat is added with no boxes and no children, so it stays an empty part. All hood geometry
        // is built under head instead.
        root.m_171599_("hat", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

        // Each element pairs a sheet position with one box, given as a corner x, y, z followed by
        // a width, height and depth. skull spans x -3.63 to 3.63, y -7.75 to -0.10 and z -3.5 to
        // 3.7. Its pose is all zeros, so its box coordinates are plain head-space coordinates.
        head.m_171599_("skull", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-3.6300f, -7.7500f, -3.5000f, 7.2600f, 7.6500f, 7.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The roof spans y -9.5 to -8.2, which puts it above the skull top at -7.75. At 9.3 by 9.9
        // it overhangs the 7.26 by 7.2 skull on every side.
        head.m_171599_("hood_roof", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-4.6500f, -9.5000f, -4.6500f, 9.3000f, 1.3000f, 9.9000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // hood_back covers z 3.95 to 5.15, just behind the skull's back face at 3.7. It hangs from
        // y -8.3 down to 0.9.
        head.m_171599_("hood_back", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-4.6500f, -8.3000f, 3.9500f, 9.3000f, 9.2000f, 1.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The -1 and 1 suffixes mark the negative and positive x side of a mirror pair across x =
        // 0. hood_side_-1 spans x -5.2 to -3.8 and hood_side_1 spans 3.8 to 5.2. The lips and
        // brows follow the same rule.
        head.m_171599_("hood_side_-1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-5.2000f, -8.2500f, -4.3500f, 1.4000f, 8.8000f, 8.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Each lip box is centred on its own pivot, at ±0.55 in x, ±3.9 in y and ±0.4 in z. The
        // -0.06 tilt in the last pose value therefore turns the lip about its middle. With pivot y
        // at -4.55, the lip covers y -8.45 to -0.65 in head space.
        head.m_171599_("hood_lip_-1", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-0.5500f, -3.9000f, -0.4000f, 1.1000f, 7.8000f, 0.8000f), PartPose.m_171423_(-4.1000f, -4.5500f, -4.8000f, 0f, 0f, -0.0600f));
        // The brow is also centred on its pivot, at x -2.2, y -8.6, and tilted -0.09. For lips and
        // brows the pose does the placing, so moving one means editing the pose rather than the
        // box.
        head.m_171599_("hood_brow_-1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-2.1500f, -0.5500f, -0.4000f, 4.3000f, 1.1000f, 0.8000f), PartPose.m_171423_(-2.2000f, -8.6000f, -4.8500f, 0f, 0f, -0.0900f));
        // The positive-side elements reuse the box sizes of the -1 side exactly. Only the sign of
        // the pivot x and of the tilt flips: 0.06 against -0.06 for the lips, 0.09 against -0.09
        // for the brows. Both halves must be edited together to stay mirrored.
        head.m_171599_("hood_side_1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(3.8000f, -8.2500f, -4.3500f, 1.4000f, 8.8000f, 8.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        head.m_171599_("hood_lip_1", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-0.5500f, -3.9000f, -0.4000f, 1.1000f, 7.8000f, 0.8000f), PartPose.m_171423_(4.1000f, -4.5500f, -4.8000f, 0f, 0f, 0.0600f));
        head.m_171599_("hood_brow_1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-2.1500f, -0.5500f, -0.4000f, 4.3000f, 1.1000f, 0.8000f), PartPose.m_171423_(2.2000f, -8.6000f, -4.8500f, 0f, 0f, 0.0900f));

        // hauberk is the base shell of the torso, spanning x ±4.15, y -0.2 to 12.2 and z ±2.17.
        // The other body elements are sized to sit just outside it, so shrinking it can bury them.
        body.m_171599_("hauberk", CubeListBuilder.m_171558_().m_171514_(128, 64).m_171481_(-4.1500f, -0.2000f, -2.1700f, 8.3000f, 12.4000f, 4.3400f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The collar is narrower than the shell at 4.6 wide but deeper at z ±2.45, so it stands
        // proud of the front and back faces over y -0.25 to 1.25.
        body.m_171599_("collar", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.3000f, -0.2500f, -2.4500f, 4.6000f, 1.5000f, 4.9000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // tunic_front spans z -2.69 to -2.14, crossing the shell's front face at -2.17. tunic_back
        // starts at 2.2, just past the shell's back face. Both panels cover y 1.2 to 10.9.
        body.m_171599_("tunic_front", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-4.2500f, 1.2000f, -2.6900f, 8.5000f, 9.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("tunic_back", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-4.2500f, 1.2000f, 2.2000f, 8.5000f, 9.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The belt wraps the waist at x ±4.4 and z ±2.85, wider than both shell and tunics. Its y
        // range of 9.35 to 11.15 overlaps the bottom of the tunic panels, which end at 10.9.
        body.m_171599_("belt", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-4.4000f, 9.3500f, -2.8500f, 8.8000f, 1.8000f, 5.7000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The buckle is centred on x = 0 and runs y 9.25 to 11.25, 0.1 past the belt at top and
        // bottom. Its front face is at z -3.15, ahead of the belt front at -2.85.
        body.m_171599_("buckle", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-1.2000f, 9.2500f, -3.1500f, 2.4000f, 2.0000f, 0.5000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("buckle_inset", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-0.6200f, 9.7500f, -3.4500f, 1.2400f, 1.0000f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The pouch sits on the negative x side, spanning x -4.55 to -2.35. It hangs from y 9.55
        // to 12.15, below the belt's bottom edge at 11.15.
        body.m_171599_("pouch", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-4.5500f, 9.5500f, -3.1500f, 2.2000f, 2.6000f, 1.1500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("pouch_clasp", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-3.6500f, 10.1000f, -3.8000f, 0.4000f, 0.6500f, 0.1600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The clasps mirror across x = 0: clasp_-1 covers x -4.13 to -2.57 and clasp_1 covers 2.57
        // to 4.13. Both span y 0.35 to 1.91 at the same depth.
        body.m_171599_("clasp_-1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-4.1300f, 0.3500f, -3.1500f, 1.5600f, 1.5600f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("clasp_1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(2.5700f, 0.3500f, -3.1500f, 1.5600f, 1.5600f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Seven links step 0.8 apart in x from -2.8 to 2.0. Their y rises 1.1, 1.25, 1.35981, 1.4
        // and then falls back, so the middle link hangs lowest. The tilt is 0.025 times (index
        // minus 3), running from -0.075 to 0.075. Every pose offset is zero, so each link turns
        // about the body origin rather than its own centre.
        body.m_171599_("chain_link_0", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-2.8000f, 1.1000f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, -0.0750f));
        body.m_171599_("chain_link_1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-2.0000f, 1.2500f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, -0.0500f));
        body.m_171599_("chain_link_2", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-1.2000f, 1.35981f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, -0.0250f));
        // The middle link has the largest y, 1.4, and no tilt. It marks the bottom of the sag.
        body.m_171599_("chain_link_3", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-0.4000f, 1.4000f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Links 4 to 6 repeat links 2 to 0 in y, with the tilt sign flipped. x keeps stepping by
        // 0.8, so the link centres run from -2.45 to 2.35 and the row is centred near x -0.05
        // rather than exactly 0.
        body.m_171599_("chain_link_4", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(0.4000f, 1.35981f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0.0250f));
        body.m_171599_("chain_link_5", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(1.2000f, 1.2500f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0.0500f));
        body.m_171599_("chain_link_6", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(2.0000f, 1.1000f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0.0750f));

        // The upper arm spans x -3.125 to 1.125, centred on -1 in arm space. With the pivot at x
        // -5 it sits at -8.125 to -3.875 from the root. It runs y -2.1 to 6.6 below the shoulder
        // point.
        rightArm.m_171599_("upper_right_arm", CubeListBuilder.m_171558_().m_171514_(128, 64).m_171481_(-3.1250f, -2.1000f, -2.1300f, 4.2500f, 8.7000f, 4.2600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The shoulder pad covers y -2.6 to -0.2 and is wider than the upper arm, at 5.05 by 5.0,
        // so it encloses the arm's top. rim_right_arm, at 5.15 wide, caps the pad at y -2.72.
        rightArm.m_171599_("shoulder_right_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3.5250f, -2.6000f, -2.5000f, 5.0500f, 2.4000f, 5.0000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("rim_right_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-3.5750f, -2.7200f, -2.1000f, 5.1500f, 0.3200f, 4.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The edge strip covers y -1.8 to -1.0 and sits at z -2.65, in front of the pad's front
        // face at -2.5. The rivets below are set on this strip.
        rightArm.m_171599_("shoulder_edge_right_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-3.5750f, -1.8000f, -2.6500f, 5.1500f, 0.8000f, 0.3500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The three rivets sit at x -2.775, -1.15 and 0.475, 1.625 apart, within the strip's
        // height at y -1.48 to -1.23. Their z of -2.88 puts them in front of the strip.
        rightArm.m_171599_("rivet_right_arm_0", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-2.7750f, -1.4800f, -2.8800f, 0.2500f, 0.2500f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("rivet_right_arm_1", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.1500f, -1.4800f, -2.8800f, 0.2500f, 0.2500f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("rivet_right_arm_2", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(0.4750f, -1.4800f, -2.8800f, 0.2500f, 0.2500f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The elbow block spans y 3.7 to 5.3. The band that follows is slightly wider and deeper
        // and is centred in it, at y 4.5 to 4.78.
        rightArm.m_171599_("elbow_right_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3.2250f, 3.7000f, -2.2500f, 4.4500f, 1.6000f, 4.5000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("elbow_band_right_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-3.2750f, 4.5000f, -2.3400f, 4.5500f, 0.2800f, 4.6800f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The cuff runs y 6.0 to 10.25. Its rim shares the top at y 6.0 and is the widest arm box
        // at 4.85. The panel covers y 6.8 to 8.9 on the front face.
        rightArm.m_171599_("cuff_right_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3.3250f, 6.0000f, -2.3800f, 4.6500f, 4.2500f, 4.7600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("cuff_rim_right_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-3.4250f, 6.0000f, -2.5000f, 4.8500f, 0.5500f, 5.0000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("cuff_panel_right_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-2.9050f, 6.8000f, -2.6100f, 3.8100f, 2.1000f, 0.3600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The hand block runs y 10.1 to 12.3. The palm ring starts right at 12.3, and the node
        // below it spans 12.51 to 12.59. Both are centred on x -1, matching the hand's centre.
        rightArm.m_171599_("hand_right_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3.1250f, 10.1000f, -2.1500f, 4.2500f, 2.2000f, 4.3000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("palm_ring_right_arm", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-1.9000f, 12.3000f, -0.9000f, 1.8000f, 0.2000f, 1.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("palm_node_right_arm", CubeListBuilder.m_171558_().m_171514_(192, 64).m_171481_(-1.5600f, 12.5100f, -0.5600f, 1.1200f, 0.0800f, 1.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The finger boxes start at y 0, so each finger hangs from its pivot at y 11.05 down to
        // 12.23. The four pivots step evenly from -2.675 to 0.675: 3.35 / 3 = 1.11667, so -1.55833
        // and -0.44167 are the rounded middle steps. Each 0.64-wide finger leaves a gap of about
        // 0.477.
        rightArm.m_171599_("finger_right_arm_0", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(-2.6750f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        rightArm.m_171599_("finger_right_arm_1", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(-1.55833f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        rightArm.m_171599_("finger_right_arm_2", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(-0.44167f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        rightArm.m_171599_("finger_right_arm_3", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(0.6750f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        // chain_right_leg is the full 12-unit leg under the hip pivot, centred on x = 0 at ±2.08.
        // Every leg element has the same values on both legs and in both builders; only the name
        // and the parent pivot differ.
        rightLeg.m_171599_("chain_right_leg", CubeListBuilder.m_171558_().m_171514_(128, 64).m_171481_(-2.0800f, 0f, -2.1000f, 4.1600f, 12f, 4.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The skirt is a front panel, z -2.55 to -1.75, hanging y 0 to 5.7. Its edge strip at 5.18
        // to 5.73 overlaps the panel bottom by 0.52.
        rightLeg.m_171599_("skirt_right_leg", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-2.1600f, 0f, -2.5500f, 4.3200f, 5.7000f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("skirt_edge_right_leg", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-2.1800f, 5.1800f, -2.6500f, 4.3600f, 0.5500f, 0.9500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The thigh runs y 1.6 to 5.9, under the skirt. The knee plate starts at 5.65 and sits
        // forward at z -2.68. Its rivet reaches further forward, to z -3.2.
        rightLeg.m_171599_("thigh_right_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.1700f, 1.6000f, -2.2300f, 4.3400f, 4.3000f, 4.4600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("knee_right_leg", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.9000f, 5.6500f, -2.6800f, 3.8000f, 1.9000f, 0.8500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("knee_rivet_right_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.2500f, 6.2000f, -3.2000f, 0.5000f, 0.5000f, 0.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The greave runs y 7.1 to 11.4 and is deeper than the thigh. The shin plate covers 7.4 to
        // 10.75 on its front.
        rightLeg.m_171599_("greave_right_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.1800f, 7.1000f, -2.4000f, 4.3600f, 4.3000f, 4.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("shin_right_leg", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.6000f, 7.4000f, -2.7800f, 3.2000f, 3.3500f, 0.6000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The ankle band at y 10.9 to 11.45 overlaps the boot, which starts at 11.2. The boot
        // reaches forward to z -3.1, and the toe cap extends to -3.48.
        rightLeg.m_171599_("ankle_right_leg", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-2.2000f, 10.9000f, -2.4600f, 4.4000f, 0.5500f, 4.9200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("boot_right_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.2000f, 11.2000f, -3.1000f, 4.4000f, 0.8500f, 5.5000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("toe_right_leg", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.8200f, 11.3000f, -3.4800f, 3.6400f, 0.6000f, 1.1000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The jet block spans y 12.07 to 12.17, just below the boot sole at 12.05. It is 1.2 by
        // 1.6 and sits near the leg's centre line.
        rightLeg.m_171599_("jet_right_leg", CubeListBuilder.m_171558_().m_171514_(192, 64).m_171481_(-0.6000f, 12.0700f, -0.8000f, 1.2000f, 0.1000f, 1.6000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

        // Every x value on this arm is the matching right-arm value plus 2: the upper arm goes
        // from -3.125 to -1.125, the first rivet from -2.775 to -0.775, the first finger from
        // -2.675 to -0.675. Boxes centred on -1 on the right land centred on +1, so they look
        // mirrored, but the rivet and finger rows keep the same left-to-right order.
        leftArm.m_171599_("upper_left_arm", CubeListBuilder.m_171558_().m_171514_(128, 64).m_171481_(-1.1250f, -2.1000f, -2.1300f, 4.2500f, 8.7000f, 4.2600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("shoulder_left_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-1.5250f, -2.6000f, -2.5000f, 5.0500f, 2.4000f, 5.0000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("rim_left_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.5750f, -2.7200f, -2.1000f, 5.1500f, 0.3200f, 4.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("shoulder_edge_left_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.5750f, -1.8000f, -2.6500f, 5.1500f, 0.8000f, 0.3500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The left rivets at -0.775, 0.85 and 2.475 are the right set shifted by 2, still 1.625
        // apart.
        leftArm.m_171599_("rivet_left_arm_0", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.7750f, -1.4800f, -2.8800f, 0.2500f, 0.2500f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("rivet_left_arm_1", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(0.8500f, -1.4800f, -2.8800f, 0.2500f, 0.2500f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("rivet_left_arm_2", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(2.4750f, -1.4800f, -2.8800f, 0.2500f, 0.2500f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("elbow_left_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-1.2250f, 3.7000f, -2.2500f, 4.4500f, 1.6000f, 4.5000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("elbow_band_left_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.2750f, 4.5000f, -2.3400f, 4.5500f, 0.2800f, 4.6800f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("cuff_left_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-1.3250f, 6.0000f, -2.3800f, 4.6500f, 4.2500f, 4.7600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("cuff_rim_left_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.4250f, 6.0000f, -2.5000f, 4.8500f, 0.5500f, 5.0000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("cuff_panel_left_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.9050f, 6.8000f, -2.6100f, 3.8100f, 2.1000f, 0.3600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("hand_left_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-1.1250f, 10.1000f, -2.1500f, 4.2500f, 2.2000f, 4.3000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The palm ring spans 0.1 to 1.9, centred on x = 1, which matches this hand's centre. The
        // node stays centred inside it at 0.44 to 1.56.
        leftArm.m_171599_("palm_ring_left_arm", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(0.1000f, 12.3000f, -0.9000f, 1.8000f, 0.2000f, 1.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("palm_node_left_arm", CubeListBuilder.m_171558_().m_171514_(192, 64).m_171481_(0.4400f, 12.5100f, -0.5600f, 1.1200f, 0.0800f, 1.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The left finger pivots are -0.675, 0.44167, 1.55833 and 2.675, keeping the 1.11667 step
        // of the right hand.
        leftArm.m_171599_("finger_left_arm_0", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(-0.6750f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        leftArm.m_171599_("finger_left_arm_1", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(0.44167f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        leftArm.m_171599_("finger_left_arm_2", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(1.55833f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        leftArm.m_171599_("finger_left_arm_3", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(2.6750f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        // The left leg repeats the right leg line for line. The pivots at x ±1.9 are all that
        // separates the two legs.
        leftLeg.m_171599_("chain_left_leg", CubeListBuilder.m_171558_().m_171514_(128, 64).m_171481_(-2.0800f, 0f, -2.1000f, 4.1600f, 12f, 4.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("skirt_left_leg", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-2.1600f, 0f, -2.5500f, 4.3200f, 5.7000f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("skirt_edge_left_leg", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-2.1800f, 5.1800f, -2.6500f, 4.3600f, 0.5500f, 0.9500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("thigh_left_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.1700f, 1.6000f, -2.2300f, 4.3400f, 4.3000f, 4.4600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("knee_left_leg", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.9000f, 5.6500f, -2.6800f, 3.8000f, 1.9000f, 0.8500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("knee_rivet_left_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.2500f, 6.2000f, -3.2000f, 0.5000f, 0.5000f, 0.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("greave_left_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.1800f, 7.1000f, -2.4000f, 4.3600f, 4.3000f, 4.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("shin_left_leg", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.6000f, 7.4000f, -2.7800f, 3.2000f, 3.3500f, 0.6000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("ankle_left_leg", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-2.2000f, 10.9000f, -2.4600f, 4.4000f, 0.5500f, 4.9200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("boot_left_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.2000f, 11.2000f, -3.1000f, 4.4000f, 0.8500f, 5.5000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("toe_left_leg", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.8200f, 11.3000f, -3.4800f, 3.6400f, 0.6000f, 1.1000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("jet_left_leg", CubeListBuilder.m_171558_().m_171514_(192, 64).m_171481_(-0.6000f, 12.0700f, -0.8000f, 1.2000f, 0.1000f, 1.6000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

        // The cape group has no boxes. It sits at body y 0.2 and z 3.3, behind the back tunic
        // panel, which ends at z 2.75. The seven strips below hang from it, so moving this pose
        // moves the whole cape.
        PartDefinition cape = body.m_171599_("cape", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0.2000f, 3.3000f, 0f, 0f, 0f));
        // Strip i, for i from 0 to 6, gets x = 1.9 × (i − 3), z = 0.06 × |i − 3|, last tilt =
        // −0.018 × (i − 3) and a first tilt of 0.04 for all strips. For strip 0 that gives x -5.7,
        // z 0.18 and tilt 0.054: the outer strips sit further back and turn outward, fanning the
        // cape.
        PartDefinition cape0 = cape.m_171599_("cape_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(-5.7000f, 0f, 0.1800f, 0.0400f, 0f, 0.0540f));
        // Each top fold is 2.14 wide, centred on its strip pivot, and 11.7 tall. The strips are
        // 1.9 apart, so neighbours overlap by 0.24. The box extends from the pivot back to z 0.55.
        cape0.m_171599_("fold_top_0", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The seam strip spans x 0.7 to 0.95, inside the fold's edge at 1.07. Its z of -0.12 to
        // 0.63 sticks out 0.12 in front of the fold and 0.08 behind it.
        cape0.m_171599_("seam_top_0", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The lower segment pivots at y 11.5, which is 0.2 above the top fold's bottom at 11.7, so
        // the two segments overlap. Its 0.04 first tilt adds to the strip's own, so the lower half
        // bends further than the upper half and follows it when the strip turns.
        PartDefinition capeLower0 = cape0.m_171599_("cape_lower_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        // Lower fold heights follow 11.4 − 0.22 × |i − 3|. That gives 10.74 for strips 0 and 6 and
        // 11.4 for strip 3, so the middle strip hangs lowest.
        capeLower0.m_171599_("fold_lower_0", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 10.7400f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The hem y equals the fold height minus the 0.65 hem height, so the hem's bottom meets
        // the fold's bottom: 10.09 + 0.65 = 10.74. Changing a lower fold height means changing its
        // hem y to match.
        capeLower0.m_171599_("hem_0", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.0900f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Strip 1 follows the formula: x 1.9 × −2 = −3.8, z 0.12 and tilt 0.036.
        PartDefinition cape1 = cape.m_171599_("cape_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.8000f, 0f, 0.1200f, 0.0400f, 0f, 0.0360f));
        cape1.m_171599_("fold_top_1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cape1.m_171599_("seam_top_1", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition capeLower1 = cape1.m_171599_("cape_lower_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        // Strip 1's lower fold is 11.4 − 0.44 = 10.96, so its hem starts at 10.96 − 0.65 = 10.31.
        capeLower1.m_171599_("fold_lower_1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 10.9600f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        capeLower1.m_171599_("hem_1", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.3100f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Strip 2 is one step from the centre: x -1.9, z 0.06, tilt 0.018.
        PartDefinition cape2 = cape.m_171599_("cape_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.9000f, 0f, 0.0600f, 0.0400f, 0f, 0.0180f));
        cape2.m_171599_("fold_top_2", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cape2.m_171599_("seam_top_2", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition capeLower2 = cape2.m_171599_("cape_lower_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        // At one step from the centre the fold is 11.4 − 0.22 = 11.18 and the hem starts at 10.53.
        capeLower2.m_171599_("fold_lower_2", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.1800f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        capeLower2.m_171599_("hem_2", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.5300f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Strip 3 is the centre strip. Its position offsets are zero, it keeps only the shared
        // 0.04 first tilt, and the -0.0000f value gives no sideways turn.
        PartDefinition cape3 = cape.m_171599_("cape_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0f, 0f, 0.0400f, 0f, -0.0000f));
        cape3.m_171599_("fold_top_3", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cape3.m_171599_("seam_top_3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition capeLower3 = cape3.m_171599_("cape_lower_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        // The centre strip's lower fold is the longest at 11.4, putting its hem at 10.75.
        capeLower3.m_171599_("fold_lower_3", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.4000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        capeLower3.m_171599_("hem_3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.7500f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Strips 4 to 6 mirror strips 2 to 0. The x and tilt signs flip, while z, fold heights and
        // hem y repeat the matching left-side strip.
        PartDefinition cape4 = cape.m_171599_("cape_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.9000f, 0f, 0.0600f, 0.0400f, 0f, -0.0180f));
        cape4.m_171599_("fold_top_4", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cape4.m_171599_("seam_top_4", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition capeLower4 = cape4.m_171599_("cape_lower_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        capeLower4.m_171599_("fold_lower_4", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.1800f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        capeLower4.m_171599_("hem_4", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.5300f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Strip 5 matches strip 1 with the sign flipped: x 3.8, tilt -0.036, fold 10.96, hem
        // 10.31.
        PartDefinition cape5 = cape.m_171599_("cape_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.8000f, 0f, 0.1200f, 0.0400f, 0f, -0.0360f));
        cape5.m_171599_("fold_top_5", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cape5.m_171599_("seam_top_5", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition capeLower5 = cape5.m_171599_("cape_lower_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        capeLower5.m_171599_("fold_lower_5", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 10.9600f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        capeLower5.m_171599_("hem_5", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.3100f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Strip 6 matches strip 0: x 5.7, z 0.18, tilt -0.054, and the shortest lower fold at
        // 10.74.
        PartDefinition cape6 = cape.m_171599_("cape_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(5.7000f, 0f, 0.1800f, 0.0400f, 0f, -0.0540f));
        cape6.m_171599_("fold_top_6", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cape6.m_171599_("seam_top_6", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition capeLower6 = cape6.m_171599_("cape_lower_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        capeLower6.m_171599_("fold_lower_6", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 10.7400f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        capeLower6.m_171599_("hem_6", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.0900f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

        // The definition is returned unbaked. mesh can hand it out on its own; bake is the path
        // that turns it into parts.
        return m;
    }

    /**
     * Alex: nested per-element pivot objects with slim arms.
     */
    static MeshDefinition alex() {
        // Built the same way as the Steve mesh, from a fresh definition. Head, body, legs and cape
        // repeat those values exactly, so a change to any of them has to be made in both builders
        // to keep the rigs matching.
        MeshDefinition m = new MeshDefinition();
        PartDefinition root = m.m_171576_();

        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The arm pivots keep x ±5 but sit at y 2.5 instead of 2. This lowers every arm element by
        // 0.5 relative to the Steve rig.
        PartDefinition leftArm = root.m_171599_("left_arm", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(5f, 2.5000f, 0f, 0f, 0f, 0f));
        PartDefinition rightArm = root.m_171599_("right_arm", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-5f, 2.5000f, 0f, 0f, 0f, 0f));
        PartDefinition leftLeg = root.m_171599_("left_leg", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(1.9f, 12f, 0f, 0f, 0f, 0f));
        PartDefinition rightLeg = root.m_171599_("right_leg", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-1.9f, 12f, 0f, 0f, 0f, 0f));
        root.m_171599_("hat", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

        // The head elements are identical to the Steve hood, including the mirrored lip and brow
        // tilts.
        head.m_171599_("skull", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-3.6300f, -7.7500f, -3.5000f, 7.2600f, 7.6500f, 7.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        head.m_171599_("hood_roof", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-4.6500f, -9.5000f, -4.6500f, 9.3000f, 1.3000f, 9.9000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        head.m_171599_("hood_back", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-4.6500f, -8.3000f, 3.9500f, 9.3000f, 9.2000f, 1.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        head.m_171599_("hood_side_-1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-5.2000f, -8.2500f, -4.3500f, 1.4000f, 8.8000f, 8.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        head.m_171599_("hood_lip_-1", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-0.5500f, -3.9000f, -0.4000f, 1.1000f, 7.8000f, 0.8000f), PartPose.m_171423_(-4.1000f, -4.5500f, -4.8000f, 0f, 0f, -0.0600f));
        head.m_171599_("hood_brow_-1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-2.1500f, -0.5500f, -0.4000f, 4.3000f, 1.1000f, 0.8000f), PartPose.m_171423_(-2.2000f, -8.6000f, -4.8500f, 0f, 0f, -0.0900f));
        head.m_171599_("hood_side_1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(3.8000f, -8.2500f, -4.3500f, 1.4000f, 8.8000f, 8.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        head.m_171599_("hood_lip_1", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-0.5500f, -3.9000f, -0.4000f, 1.1000f, 7.8000f, 0.8000f), PartPose.m_171423_(4.1000f, -4.5500f, -4.8000f, 0f, 0f, 0.0600f));
        head.m_171599_("hood_brow_1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-2.1500f, -0.5500f, -0.4000f, 4.3000f, 1.1000f, 0.8000f), PartPose.m_171423_(2.2000f, -8.6000f, -4.8500f, 0f, 0f, 0.0900f));

        // The body elements, chain links included, match the Steve body value for value.
        body.m_171599_("hauberk", CubeListBuilder.m_171558_().m_171514_(128, 64).m_171481_(-4.1500f, -0.2000f, -2.1700f, 8.3000f, 12.4000f, 4.3400f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("collar", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.3000f, -0.2500f, -2.4500f, 4.6000f, 1.5000f, 4.9000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("tunic_front", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-4.2500f, 1.2000f, -2.6900f, 8.5000f, 9.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("tunic_back", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-4.2500f, 1.2000f, 2.2000f, 8.5000f, 9.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("belt", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-4.4000f, 9.3500f, -2.8500f, 8.8000f, 1.8000f, 5.7000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("buckle", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-1.2000f, 9.2500f, -3.1500f, 2.4000f, 2.0000f, 0.5000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("buckle_inset", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-0.6200f, 9.7500f, -3.4500f, 1.2400f, 1.0000f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("pouch", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-4.5500f, 9.5500f, -3.1500f, 2.2000f, 2.6000f, 1.1500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("pouch_clasp", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-3.6500f, 10.1000f, -3.8000f, 0.4000f, 0.6500f, 0.1600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("clasp_-1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-4.1300f, 0.3500f, -3.1500f, 1.5600f, 1.5600f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("clasp_1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(2.5700f, 0.3500f, -3.1500f, 1.5600f, 1.5600f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("chain_link_0", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-2.8000f, 1.1000f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, -0.0750f));
        body.m_171599_("chain_link_1", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-2.0000f, 1.2500f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, -0.0500f));
        body.m_171599_("chain_link_2", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-1.2000f, 1.35981f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, -0.0250f));
        body.m_171599_("chain_link_3", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(-0.4000f, 1.4000f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        body.m_171599_("chain_link_4", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(0.4000f, 1.35981f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0.0250f));
        body.m_171599_("chain_link_5", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(1.2000f, 1.2500f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0.0500f));
        body.m_171599_("chain_link_6", CubeListBuilder.m_171558_().m_171514_(64, 64).m_171481_(2.0000f, 1.1000f, -3.2300f, 0.7000f, 0.2800f, 0.2200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0.0750f));

        // Every arm box wider than 2 is exactly 1 narrower than in the Steve rig, with its x start
        // moved 1 to the right. The upper arm goes from -3.125 with width 4.25 to -2.125 with
        // width 3.25. The inner edge stays at 1.125, only the outer side is trimmed, and the box
        // centre moves from -1 to -0.5.
        rightArm.m_171599_("upper_right_arm", CubeListBuilder.m_171558_().m_171514_(128, 64).m_171481_(-2.1250f, -2.1000f, -2.1300f, 3.2500f, 8.7000f, 4.2600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("shoulder_right_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.5250f, -2.6000f, -2.5000f, 4.0500f, 2.4000f, 5.0000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("rim_right_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-2.5750f, -2.7200f, -2.1000f, 4.1500f, 0.3200f, 4.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("shoulder_edge_right_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-2.5750f, -1.8000f, -2.6500f, 4.1500f, 0.8000f, 0.3500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The rivets sit at -1.775, -0.65 and 0.475, 1.125 apart instead of 1.625. The last rivet
        // keeps its Steve position and the others close in on the narrower edge strip.
        rightArm.m_171599_("rivet_right_arm_0", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.7750f, -1.4800f, -2.8800f, 0.2500f, 0.2500f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("rivet_right_arm_1", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.6500f, -1.4800f, -2.8800f, 0.2500f, 0.2500f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("rivet_right_arm_2", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(0.4750f, -1.4800f, -2.8800f, 0.2500f, 0.2500f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("elbow_right_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.2250f, 3.7000f, -2.2500f, 3.4500f, 1.6000f, 4.5000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("elbow_band_right_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-2.2750f, 4.5000f, -2.3400f, 3.5500f, 0.2800f, 4.6800f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("cuff_right_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.3250f, 6.0000f, -2.3800f, 3.6500f, 4.2500f, 4.7600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("cuff_rim_right_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-2.4250f, 6.0000f, -2.5000f, 3.8500f, 0.5500f, 5.0000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("cuff_panel_right_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.9050f, 6.8000f, -2.6100f, 2.8100f, 2.1000f, 0.3600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("hand_right_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.1250f, 10.1000f, -2.1500f, 3.2500f, 2.2000f, 4.3000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The palm ring keeps its 1.8 size but sits at -1.4 to 0.4, centred on the new hand centre
        // of -0.5. The node follows it at -1.06 to 0.06.
        rightArm.m_171599_("palm_ring_right_arm", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-1.4000f, 12.3000f, -0.9000f, 1.8000f, 0.2000f, 1.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightArm.m_171599_("palm_node_right_arm", CubeListBuilder.m_171558_().m_171514_(192, 64).m_171481_(-1.0600f, 12.5100f, -0.5600f, 1.1200f, 0.0800f, 1.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The finger pivots step from -1.675 to 0.675: 2.35 / 3 = 0.78333, rounded in the middle
        // to -0.89167 and -0.10833. The finger boxes keep their 0.64 width, so the gap between
        // fingers shrinks from about 0.477 to about 0.143.
        rightArm.m_171599_("finger_right_arm_0", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(-1.6750f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        rightArm.m_171599_("finger_right_arm_1", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(-0.89167f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        rightArm.m_171599_("finger_right_arm_2", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(-0.10833f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        rightArm.m_171599_("finger_right_arm_3", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(0.6750f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        // The legs match the Steve legs exactly; slimness only changes the arms.
        rightLeg.m_171599_("chain_right_leg", CubeListBuilder.m_171558_().m_171514_(128, 64).m_171481_(-2.0800f, 0f, -2.1000f, 4.1600f, 12f, 4.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("skirt_right_leg", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-2.1600f, 0f, -2.5500f, 4.3200f, 5.7000f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("skirt_edge_right_leg", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-2.1800f, 5.1800f, -2.6500f, 4.3600f, 0.5500f, 0.9500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("thigh_right_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.1700f, 1.6000f, -2.2300f, 4.3400f, 4.3000f, 4.4600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("knee_right_leg", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.9000f, 5.6500f, -2.6800f, 3.8000f, 1.9000f, 0.8500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("knee_rivet_right_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.2500f, 6.2000f, -3.2000f, 0.5000f, 0.5000f, 0.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("greave_right_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.1800f, 7.1000f, -2.4000f, 4.3600f, 4.3000f, 4.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("shin_right_leg", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.6000f, 7.4000f, -2.7800f, 3.2000f, 3.3500f, 0.6000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("ankle_right_leg", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-2.2000f, 10.9000f, -2.4600f, 4.4000f, 0.5500f, 4.9200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("boot_right_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.2000f, 11.2000f, -3.1000f, 4.4000f, 0.8500f, 5.5000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("toe_right_leg", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.8200f, 11.3000f, -3.4800f, 3.6400f, 0.6000f, 1.1000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        rightLeg.m_171599_("jet_right_leg", CubeListBuilder.m_171558_().m_171514_(192, 64).m_171481_(-0.6000f, 12.0700f, -0.8000f, 1.2000f, 0.1000f, 1.6000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

        // Each x value here is the slim right-arm value plus 1, while the Steve rig used plus 2.
        // Compared with the Steve left arm, the x start is unchanged and the width is 1 smaller,
        // so the outer edge moves from 3.125 to 2.125.
        leftArm.m_171599_("upper_left_arm", CubeListBuilder.m_171558_().m_171514_(128, 64).m_171481_(-1.1250f, -2.1000f, -2.1300f, 3.2500f, 8.7000f, 4.2600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("shoulder_left_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-1.5250f, -2.6000f, -2.5000f, 4.0500f, 2.4000f, 5.0000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("rim_left_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.5750f, -2.7200f, -2.1000f, 4.1500f, 0.3200f, 4.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("shoulder_edge_left_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.5750f, -1.8000f, -2.6500f, 4.1500f, 0.8000f, 0.3500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The left rivets are the slim right set shifted by 1: -0.775, 0.35 and 1.475, still 1.125
        // apart.
        leftArm.m_171599_("rivet_left_arm_0", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.7750f, -1.4800f, -2.8800f, 0.2500f, 0.2500f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("rivet_left_arm_1", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(0.3500f, -1.4800f, -2.8800f, 0.2500f, 0.2500f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("rivet_left_arm_2", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(1.4750f, -1.4800f, -2.8800f, 0.2500f, 0.2500f, 0.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("elbow_left_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-1.2250f, 3.7000f, -2.2500f, 3.4500f, 1.6000f, 4.5000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("elbow_band_left_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.2750f, 4.5000f, -2.3400f, 3.5500f, 0.2800f, 4.6800f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("cuff_left_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-1.3250f, 6.0000f, -2.3800f, 3.6500f, 4.2500f, 4.7600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("cuff_rim_left_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.4250f, 6.0000f, -2.5000f, 3.8500f, 0.5500f, 5.0000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("cuff_panel_left_arm", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.9050f, 6.8000f, -2.6100f, 2.8100f, 2.1000f, 0.3600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("hand_left_arm", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-1.1250f, 10.1000f, -2.1500f, 3.2500f, 2.2000f, 4.3000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The palm ring spans -0.4 to 1.4, centred on x 0.5, the middle of this narrower hand.
        leftArm.m_171599_("palm_ring_left_arm", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-0.4000f, 12.3000f, -0.9000f, 1.8000f, 0.2000f, 1.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftArm.m_171599_("palm_node_left_arm", CubeListBuilder.m_171558_().m_171514_(192, 64).m_171481_(-0.0600f, 12.5100f, -0.5600f, 1.1200f, 0.0800f, 1.1200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The left finger pivots are -0.675, 0.10833, 0.89167 and 1.675, the slim right set
        // shifted by 1 with the same 0.78333 step.
        leftArm.m_171599_("finger_left_arm_0", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(-0.6750f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        leftArm.m_171599_("finger_left_arm_1", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(0.10833f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        leftArm.m_171599_("finger_left_arm_2", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(0.89167f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        leftArm.m_171599_("finger_left_arm_3", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-0.3200f, 0f, -0.3800f, 0.6400f, 1.1800f, 0.7600f), PartPose.m_171423_(1.6750f, 11.0500f, -2.1400f, 0f, 0f, 0f));
        // The left leg again repeats the right leg and the Steve data exactly.
        leftLeg.m_171599_("chain_left_leg", CubeListBuilder.m_171558_().m_171514_(128, 64).m_171481_(-2.0800f, 0f, -2.1000f, 4.1600f, 12f, 4.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("skirt_left_leg", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-2.1600f, 0f, -2.5500f, 4.3200f, 5.7000f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("skirt_edge_left_leg", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-2.1800f, 5.1800f, -2.6500f, 4.3600f, 0.5500f, 0.9500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("thigh_left_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.1700f, 1.6000f, -2.2300f, 4.3400f, 4.3000f, 4.4600f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("knee_left_leg", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.9000f, 5.6500f, -2.6800f, 3.8000f, 1.9000f, 0.8500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("knee_rivet_left_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.2500f, 6.2000f, -3.2000f, 0.5000f, 0.5000f, 0.2000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("greave_left_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.1800f, 7.1000f, -2.4000f, 4.3600f, 4.3000f, 4.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("shin_left_leg", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.6000f, 7.4000f, -2.7800f, 3.2000f, 3.3500f, 0.6000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("ankle_left_leg", CubeListBuilder.m_171558_().m_171514_(128, 0).m_171481_(-2.2000f, 10.9000f, -2.4600f, 4.4000f, 0.5500f, 4.9200f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("boot_left_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.2000f, 11.2000f, -3.1000f, 4.4000f, 0.8500f, 5.5000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("toe_left_leg", CubeListBuilder.m_171558_().m_171514_(64, 0).m_171481_(-1.8200f, 11.3000f, -3.4800f, 3.6400f, 0.6000f, 1.1000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        leftLeg.m_171599_("jet_left_leg", CubeListBuilder.m_171558_().m_171514_(192, 64).m_171481_(-0.6000f, 12.0700f, -0.8000f, 1.2000f, 0.1000f, 1.6000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

        // The cape follows the same per-strip rules as the Steve cape, with x = 1.9 × (i − 3), z =
        // 0.06 × |i − 3| and tilt −0.018 × (i − 3), over identical fold and hem values.
        PartDefinition cape = body.m_171599_("cape", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0.2000f, 3.3000f, 0f, 0f, 0f));
        PartDefinition cape0 = cape.m_171599_("cape_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(-5.7000f, 0f, 0.1800f, 0.0400f, 0f, 0.0540f));
        cape0.m_171599_("fold_top_0", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cape0.m_171599_("seam_top_0", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The lower segment again pivots at y 11.5, overlapping the 11.7 top fold by 0.2, and adds
        // its own 0.04 first tilt.
        PartDefinition capeLower0 = cape0.m_171599_("cape_lower_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        capeLower0.m_171599_("fold_lower_0", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 10.7400f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // As in the Steve cape, the hem y is the fold height minus 0.65, so 10.09 + 0.65 meets the
        // 10.74 fold bottom.
        capeLower0.m_171599_("hem_0", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.0900f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition cape1 = cape.m_171599_("cape_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.8000f, 0f, 0.1200f, 0.0400f, 0f, 0.0360f));
        cape1.m_171599_("fold_top_1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cape1.m_171599_("seam_top_1", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition capeLower1 = cape1.m_171599_("cape_lower_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        capeLower1.m_171599_("fold_lower_1", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 10.9600f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        capeLower1.m_171599_("hem_1", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.3100f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition cape2 = cape.m_171599_("cape_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.9000f, 0f, 0.0600f, 0.0400f, 0f, 0.0180f));
        cape2.m_171599_("fold_top_2", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cape2.m_171599_("seam_top_2", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition capeLower2 = cape2.m_171599_("cape_lower_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        capeLower2.m_171599_("fold_lower_2", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.1800f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        capeLower2.m_171599_("hem_2", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.5300f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The centre strip again carries no position offset or sideways turn, only the shared 0.04
        // first tilt.
        PartDefinition cape3 = cape.m_171599_("cape_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0f, 0f, 0.0400f, 0f, -0.0000f));
        cape3.m_171599_("fold_top_3", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cape3.m_171599_("seam_top_3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition capeLower3 = cape3.m_171599_("cape_lower_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        capeLower3.m_171599_("fold_lower_3", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.4000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        capeLower3.m_171599_("hem_3", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.7500f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Strips 4 to 6 mirror strips 2 to 0 in x and tilt sign, with matching z, fold and hem
        // values.
        PartDefinition cape4 = cape.m_171599_("cape_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.9000f, 0f, 0.0600f, 0.0400f, 0f, -0.0180f));
        cape4.m_171599_("fold_top_4", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cape4.m_171599_("seam_top_4", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition capeLower4 = cape4.m_171599_("cape_lower_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        capeLower4.m_171599_("fold_lower_4", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.1800f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        capeLower4.m_171599_("hem_4", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.5300f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition cape5 = cape.m_171599_("cape_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.8000f, 0f, 0.1200f, 0.0400f, 0f, -0.0360f));
        cape5.m_171599_("fold_top_5", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cape5.m_171599_("seam_top_5", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition capeLower5 = cape5.m_171599_("cape_lower_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        capeLower5.m_171599_("fold_lower_5", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 10.9600f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        capeLower5.m_171599_("hem_5", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.3100f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition cape6 = cape.m_171599_("cape_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(5.7000f, 0f, 0.1800f, 0.0400f, 0f, -0.0540f));
        cape6.m_171599_("fold_top_6", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 11.7000f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        cape6.m_171599_("seam_top_6", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(0.7000f, 0f, -0.1200f, 0.2500f, 11.7000f, 0.7500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition capeLower6 = cape6.m_171599_("cape_lower_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 11.5000f, 0f, 0.0400f, 0f, 0f));
        capeLower6.m_171599_("fold_lower_6", CubeListBuilder.m_171558_().m_171514_(192, 0).m_171481_(-1.0700f, 0f, 0f, 2.1400f, 10.7400f, 0.5500f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        capeLower6.m_171599_("hem_6", CubeListBuilder.m_171558_().m_171514_(0, 64).m_171481_(-1.1000f, 10.0900f, -0.1300f, 2.2000f, 0.6500f, 0.8000f), PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

        // Like the Steve builder, this returns the unbaked definition and leaves baking and the
        // DoomMask.attach step to bake.
        return m;
    }
}
