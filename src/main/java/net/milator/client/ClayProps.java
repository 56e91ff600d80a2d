package net.milator.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Prop models in one file, each built from a handful of blocky cubes so they read as
 * hand-moulded clay figurines: a club, a cleaver, a set of fingers, an ore chunk and a hand.
 * Built in code on a 128×128 texture.
 */
public final class ClayProps {

    /**
     * Built once when the class loads, so every caller of part gets the same shared ModelPart
     * objects.
     */
    static final ModelPart ROOT = mesh();

    /** A part of the built mesh ("club", "cleaver", "fingers", "chunk", "hand"). */
    public static ModelPart part(String name) {
        // The name must be one of the five added in mesh.
        return ROOT.m_171324_(name);
    }

    // --- mesh -------------------------------------------------------------------------------

    static ModelPart mesh() {
        MeshDefinition def = new MeshDefinition();
        // All props hang off this one root and are all posed at PartPose.f_171404_, so each prop's
        // own cube coordinates set where it sits relative to its origin.
        PartDefinition root = def.m_171576_();

        // Each cube takes an origin and a size, so it spans origin to origin plus size. For
        // example, the head base covers x from -5.7 to 5.7, centred on the shaft.
        root.m_171599_("club", CubeListBuilder.m_171558_()
                        // A stone-headed hammer, asymmetric.
                        .m_171514_(0, 0).m_171481_(-2.2f, -1.5f, -2.2f, 4.4f, 8f, 4.4f)     // shaft
                        .m_171514_(0, 0).m_171481_(-5.7f, 4.5f, -5.3f, 11.4f, 8.3f, 10.6f)  // blocky stone head base
                        .m_171514_(0, 0).m_171481_(-6.8f, 6.2f, -3.6f, 13.6f, 4.8f, 7.2f)   // wide flat cap stone
                        .m_171514_(0, 0).m_171481_(-3.3f, 3.0f, -6.1f, 6.6f, 6.2f, 2f)      // thin butt spike
                        .m_171514_(0, 0).m_171481_(-3.8f, 11.2f, -4.5f, 7.6f, 2.8f, 9f),    // under-stone wedge
                PartPose.f_171404_);
        // The pointed tip starts at y 18.1 and is 3 tall, so the cleaver reaches y 21.1, the
        // longest of the props along y.
        root.m_171599_("cleaver", CubeListBuilder.m_171558_()
                        // Meat cleaver: haft, a thin blade with a belly bulge, a rivet stud and a
                        // pointed tip.
                        .m_171514_(0, 0).m_171481_(-2.1f, -1.0f, -2.1f, 4.2f, 6.4f, 4.2f)  // haft
                        .m_171514_(0, 0).m_171481_(-1.3f, 3.1f, -3.5f, 2.6f, 11.4f, 7f)    // knife back (thin edge axis)
                        .m_171514_(0, 0).m_171481_(-0.7f, 6.6f, -6.4f, 1.4f, 7.9f, 4.1f)   // front blade face sticking out
                        .m_171514_(0, 0).m_171481_(-0.5f, 12.7f, -4.5f, 1.0f, 6.8f, 8f)    // belly bulge
                        .m_171514_(0, 0).m_171481_(-1.7f, 4.0f, -3.9f, 3.4f, 3.1f, 7.8f)   // rivet stud
                        .m_171514_(0, 0).m_171481_(-0.5f, 18.1f, -2.8f, 1.0f, 3.0f, 4f),   // pointed tip
                PartPose.f_171404_);
        // The palm spans y -2 to 1.8 and the fingers start at y 1, so they sink 0.8 into the palm
        // and no gap shows at the knuckles.
        root.m_171599_("fingers", CubeListBuilder.m_171558_()
                        // A thick palm on the origin with three raised fingers and a thumb.
                        .m_171514_(0, 0).m_171481_(-3f, -2f, -3f, 6f, 3.8f, 6f)         // palm, thick, on origin
                        .m_171514_(0, 0).m_171481_(-2.7f, 1f, -3.2f, 1.4f, 5f, 1.6f)    // index
                        .m_171514_(0, 0).m_171481_(-0.6f, 1f, -3.6f, 1.4f, 7f, 1.6f)    // middle — longest
                        .m_171514_(0, 0).m_171481_(1.6f, 1f, -3.2f, 1.4f, 6.4f, 1.6f)   // ring
                        .m_171514_(0, 0).m_171481_(-3.8f, 0.4f, -1.5f, 1.7f, 4f, 2f),   // thumb
                PartPose.f_171404_);
        // Most cubes here sample texture offset (0, 0). The crevasses use (0, 64) and the nick
        // uses (64, 0), so their faces draw from other regions of the texture.
        root.m_171599_("chunk", CubeListBuilder.m_171558_()
                        // An ore flake: a ragged lump, a raised facet, one chipped corner, and two
                        // shallow mineral cuts near the top (shallow boxes, so the dark reads as
                        // crevasses).
                        .m_171514_(0, 0).m_171481_(-4f, -2f, -4f, 8f, 2.8f, 8f)                // main lump, flake-wide
                        .m_171514_(0, 0).m_171481_(-2.8f, -3.9f, -2.8f, 5.6f, 2.4f, 5.6f)      // raised facet
                        .m_171514_(0, 0).m_171481_(-4.8f, -1f, -2f, 2f, 1.8f, 4f)              // chipped corner sliver
                        .m_171514_(0, 0).m_171481_(2.8f, -1.2f, -1.8f, 2.7f, 2f, 3.6f)         // a second segment
                        .m_171514_(0, 64).m_171481_(-1.7f, -3.1f, -3.05f, 1.1f, 0.7f, 0.4f)    // crevasse 1 (shallow)
                        .m_171514_(0, 64).m_171481_(0.8f, -3f, -3.05f, 1.1f, 0.7f, 0.4f)       // crevasse 2
                        .m_171514_(64, 0).m_171481_(-1.3f, -1.9f, -4.2f, 2.6f, 1.1f, 0.4f),    // front-edge nick
                PartPose.f_171404_);
        // The forearm spans y -13 to 0 and the palm y -19 to -12, overlapping by 1 at the wrist.
        // The middle finger runs from -29 to -17.4, so it is buried 1.6 into the palm.
        root.m_171599_("hand", CubeListBuilder.m_171558_()
                        // A foam hand: long forearm, big palm, four fingers and a chunky thumb.
                        // Origin = wrist.
                        .m_171514_(0, 0).m_171481_(-3f, -13f, -3.3f, 6f, 13f, 6.6f)                // forearm
                        .m_171514_(0, 0).m_171481_(-3.8f, -19f, -3.5f, 7.6f, 7f, 7f)               // palm
                        .m_171514_(0, 0).m_171481_(-3.6f, -27f, -2.8f, 1.5f, 9f, 2f)               // index
                        .m_171514_(0, 0).m_171481_(-1.3f, -29f, -3.1f, 1.6f, 11.6f, 2f)    // middle — tallest
                        .m_171514_(0, 0).m_171481_(1f, -27.9f, -2.7f, 1.5f, 9.8f, 2f)              // ring
                        .m_171514_(0, 0).m_171481_(3.1f, -24f, -2f, 1.3f, 6f, 2f)                  // little
                        .m_171514_(0, 0).m_171481_(-5.4f, -20.7f, -1.9f, 2.1f, 7.5f, 3f),          // thumb
                PartPose.f_171404_);

        // Texture offsets such as 64 must stay within this 128 by 128 size.
        return LayerDefinition.m_171565_(def, 128, 128).m_171564_();
    }
}
