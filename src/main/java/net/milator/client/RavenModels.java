/*
 * Builds four part trees from textured boxes and poses two of them from an age value, and can also
 * write each tree as a Bedrock geometry JSON file. Every box goes through box(), which adds the
 * part and, while the static capture is set, also records a JSON bone with an absolute pivot and
 * flipped Y. exportMeshes sets a fresh capture, runs one builder, writes the collected bones and
 * then clears the capture, so builders called at other times only build the ModelPart. wings and
 * cape find children by the names the builders give them.
 */
package net.milator.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public final class RavenModels {
    public static final ResourceLocation CLOAK =
            new ResourceLocation("sbs", "textures/entity/raven_cloak.png");
    public static final ResourceLocation WHITE =
            new ResourceLocation("sbs", "textures/entity/raven_white.png");
    public static final ResourceLocation SOUL =
            new ResourceLocation("sbs", "textures/entity/raven_soul.png");
    public static final ResourceLocation TRIGON =
            new ResourceLocation("sbs", "textures/entity/trigon.png");

    /**
     * Shared recorder read by box(). It is null except while exportMeshes runs a builder, so
     * ordinary model building records nothing.
     */
    static Capture capture;

    /**
     * Absolute pivot and full joined name of a recorded part, used to place and name that part's
     * children.
     */
    static final class Bone {
        String name;
        float x, y, z;
        Bone(String name, float x, float y, float z) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    static final class Capture {
        /**
         * Keyed by object identity, so parts with the same name under different parents, such as
         * each wing's fan, stay separate entries.
         */
        Map<PartDefinition, Bone> parts = new IdentityHashMap<>();
        /**
         * Holds bones in the order box() was called. A parent always comes before its children,
         * because a child needs the PartDefinition that box() returned for its parent.
         */
        JsonArray bones = new JsonArray();
    }

    static JsonArray numbers(float... values) {
        var out = new JsonArray();
        for (float value : values) out.add(value);
        return out;
    }

    /**
     * Adds one part with a single cube at offset (x, y, z), size (sx, sy, sz) and texture corner
     * (u, v), placed by pose. It returns the part so callers can hang children from it.
     */
    static PartDefinition box(PartDefinition parent, String name, int u, int v,
                              float x, float y, float z, float sx, float sy, float sz, PartPose pose) {
        PartDefinition part = parent.m_171599_(name,
                CubeListBuilder.m_171558_().m_171514_(u, v)
                        .m_171481_(x, y, z, sx, sy, sz), pose);
        if (capture != null) {
            // The mesh root never passes through box(), so its direct children find no entry and
            // keep their bare names and own pose offsets.
            Bone parentBone = capture.parts.get(parent);
            // Only translations are summed down the chain: a parent pivot of (0, -20, 0) plus a
            // pose offset of (3, -6, 0) gives (3, -26, 0).
            float px = pose.f_171405_ + (parentBone == null ? 0 : parentBone.x);
            float py = pose.f_171406_ + (parentBone == null ? 0 : parentBone.y);
            float pz = pose.f_171407_ + (parentBone == null ? 0 : parentBone.z);
            // Names join with underscores down the chain, for example wing1, then wing1_fan, then
            // wing1_fan_feather0. The parent property uses the parent's full joined name.
            String boneName = parentBone == null ? name : parentBone.name + "_" + name;
            capture.parts.put(part, new Bone(boneName, px, py, pz));
            var bone = new JsonObject();
            bone.addProperty("name", boneName);
            if (parentBone != null) bone.addProperty("parent", parentBone.name);
            // Model Y grows downward, and 24 - y flips it, so a pivot at y -20 is written as 44.
            bone.add("pivot", numbers(px, 24f - py, pz));
            // Pose angles are converted from radians to degrees, with the first and third negated
            // and the second kept.
            bone.add("rotation", numbers(
                    (float) Math.toDegrees(-pose.f_171408_),
                    (float) Math.toDegrees(pose.f_171409_),
                    (float) Math.toDegrees(-pose.f_171410_)));
            var cubes = new JsonArray();
            var cube = new JsonObject();
            // After the flip, the cube's lowest corner comes from its largest model Y, y + py +
            // sy. A cube from -28 to -20 gets origin Y 24 - (-20) = 44.
            cube.add("origin", numbers(x + px, 24f - (y + py + sy), z + pz));
            cube.add("size", numbers(sx, sy, sz));
            cube.add("uv", numbers(u, v));
            cubes.add(cube);
            bone.add("cubes", cubes);
            capture.bones.add(bone);
        }
        return part;
    }

    /** Writes Bedrock geometry files for each mesh into the raven-geometry directory. */
    public static void exportMeshes() {
        // Each name picks one builder, and any name other than the first three falls through to
        // trigon().
        for (String name : new String[]{"hood", "cloak", "soul_self", "trigon"}) {
            // A fresh capture per mesh keeps bones from one model out of the next file.
            capture = new Capture();
            try {
                switch (name) {
                    case "hood" -> hood();
                    case "cloak" -> cloak();
                    case "soul_self" -> soul();
                    default -> trigon();
                }
                // The ModelPart the builder returns is discarded; only the recorded bones are
                // written.
                var root = new JsonObject();
                root.addProperty("format_version", "1.12.0");
                var geoms = new JsonArray();
                var geom = new JsonObject();
                var desc = new JsonObject();
                desc.addProperty("identifier", "geometry.sbs.raven." + name);
                // These match the 128 by 128 sizes the builders pass when they make their
                // ModelPart.
                desc.addProperty("texture_width", 128);
                desc.addProperty("texture_height", 128);
                desc.addProperty("visible_bounds_width", 8);
                desc.addProperty("visible_bounds_height", 8);
                geom.add("description", desc);
                geom.add("bones", capture.bones);
                geoms.add(geom);
                root.add("minecraft:geometry", geoms);
                // The path is relative to the process working directory, and an existing file with
                // the same name is overwritten.
                Path out = Path.of("raven-geometry");
                Files.createDirectories(out);
                Files.writeString(out.resolve(name + ".geo.json"),
                        new GsonBuilder().setPrettyPrinting().create().toJson(root));
            } catch (IOException exception) {
                // An I/O failure stops the loop at that mesh, so the meshes after it are not
                // written.
                throw new IllegalStateException(exception);
            } finally {
                // Cleared even on failure, so later builder calls do not record into a stale
                // capture.
                capture = null;
            }
        }
    }

    public static ModelPart hood() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        box(root, "top", 0, 0, -4.7f, -9.3f, -4.5f, 9.4f, 1.5f, 9.5f, PartPose.f_171404_);
        box(root, "back", 0, 18, -4.7f, -8.0f, 3.5f, 9.4f, 8.7f, 1.5f, PartPose.f_171404_);
        // side is -1 and then 1, which picks the left or right X and gives the names side-1,
        // side1, fold-1 and fold1.
        for (int side : new int[]{-1, 1}) {
            box(root, "side" + side, 40, 0,
                    side < 0 ? -4.8f : 3.6f, -8.2f, -4.2f, 1.2f, 8.5f, 9.2f, PartPose.f_171404_);
            box(root, "fold" + side, 0, 40,
                    side < 0 ? -4.4f : 3.3f, -7.5f, -4.6f, 1.1f, 6f, 1.2f, PartPose.f_171404_);
        }
        box(root, "brow", 40, 20, -3.8f, -8.5f, -4.8f, 7.6f, 0.8f, 0.7f, PartPose.f_171404_);
        box(root, "gem", 96, 0, -0.8f, -8.2f, -5.1f, 1.6f, 1.6f, 0.8f, PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 128, 128).m_171564_();
    }

    public static ModelPart cloak() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The shoulders and front strips mirror by side, and their last pose value is multiplied
        // by side, so the two halves get opposite signs.
        for (int side : new int[]{-1, 1}) {
            box(root, "shoulder" + side, 0, 50,
                    side < 0 ? -6f : 3f, -0.8f, -2.8f, 3f, 2f, 6.2f,
                    PartPose.m_171430_(0, 0, side * 0.12f));
            box(root, "front" + side, 40, 40,
                    side < 0 ? -4.6f : 3.2f, 0f, -2.5f, 1.4f, 13f, 1f,
                    PartPose.m_171430_(0, 0, side * 0.035f));
        }
        box(root, "clasp", 96, 32, -1.4f, 0.3f, -3.05f, 2.8f, 2.8f, 0.6f, PartPose.f_171404_);
        box(root, "ruby", 96, 0, -0.8f, 0.9f, -3.55f, 1.6f, 1.6f, 0.6f, PartPose.f_171404_);
        // Seven strips step across X from -6 to 6 by 2. Their U rises by 10 per strip from 8 to
        // 68, and i % 2 alternates their height between 21 and 20.
        for (int i = 0; i < 7; i++) {
            box(root, "tail" + i, 8 + i * 10, 70, -1f, 0f, 0f,
                    2f, 21f - (i % 2), 0.7f, PartPose.m_171419_(-6f + i * 2f, 1f, 2.6f));
        }
        return LayerDefinition.m_171565_(mesh, 128, 128).m_171564_();
    }

    public static ModelPart soul() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        box(root, "body", 0, 0, -1.7f, -1.6f, -3.5f, 3.4f, 3.2f, 7f, PartPose.f_171404_);
        box(root, "breast", 0, 0, -1.25f, -0.7f, -5f, 2.5f, 2.3f, 3f,
                PartPose.m_171430_(-0.15f, 0, 0));
        box(root, "head", 0, 20, -1.7f, -3.1f, -6.4f, 3.4f, 3.0f, 3.2f, PartPose.f_171404_);
        box(root, "beak", 0, 0, -0.65f, -1.6f, -8.3f, 1.3f, 1f, 2.3f,
                PartPose.m_171430_(0.12f, 0, 0));
        for (int side : new int[]{-1, 1}) {
            // Each wing holds a fan, the fan holds five feathers and each feather has a tip, so
            // box() produces names such as wing-1_fan_feather4_tip.
            PartDefinition wing = box(root, "wing" + side, 24, 0,
                    side < 0 ? -6f : 0f, -0.5f, -2.7f, 6f, 1f, 5f,
                    PartPose.m_171419_(side * 1.5f, -0.5f, -0.8f));
            PartDefinition fan = box(wing, "fan", 24, 0,
                    side < 0 ? -4f : 0f, -0.4f, -1.2f, 4f, 0.8f, 4.5f,
                    PartPose.m_171419_(side * 5f, 0f, 1f));
            // Each feather is shorter, further out and fanned wider than the one before.
            for (int i = 0; i < 5; i++) {
                // Lengths run 8, 7.2, 6.4, 5.6 and 4.8.
                float length = 8f - i * 0.8f;
                PartDefinition feather = box(fan, "feather" + i,
                        24 + i * 12, 20, -0.8f, -0.22f, -0.6f, 1.6f, 0.44f, length,
                        PartPose.m_171423_(side * (0.3f + i * 1.3f), 0f, i * 0.32f,
                                0f, side * (0.18f + i * 0.095f), 0f));
                // The tip starts 0.7 before the feather cube's end at length - 0.6 and reaches 1.6
                // beyond it.
                box(feather, "tip", 24 + i * 12, 20, -0.4f, -0.16f, length - 1.3f,
                        0.8f, 0.32f, 2.3f, PartPose.f_171404_);
            }
            box(root, "eye" + side, 96, 0,
                    side < 0 ? -1.78f : 1.25f, -2.35f, -6.48f, 0.53f, 0.5f, 0.28f,
                    PartPose.f_171404_);
        }
        // Strips are centred on i = 2: the first pose value runs from -1.4 to 1.4 by 0.7, and the
        // lengths are 4.6, 5.3, 6, 5.3 and 4.6.
        for (int i = 0; i < 5; i++) {
            box(root, "tail" + i, 0, 45, -0.5f, -0.2f, 0f,
                    1f, 0.4f, 6f - Math.abs(i - 2) * 0.7f,
                    PartPose.m_171423_((i - 2) * 0.7f, 0.1f, 2.7f,
                            -0.08f, (i - 2) * 0.13f, 0f));
        }
        return LayerDefinition.m_171565_(mesh, 128, 128).m_171564_();
    }

    public static ModelPart trigon() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        box(root, "chest", 0, 0, -6f, -20f, -3.5f, 12f, 12f, 7f, PartPose.f_171404_);
        box(root, "waist", 0, 24, -4.5f, -8f, -3f, 9f, 7f, 6f, PartPose.f_171404_);
        box(root, "belt", 96, 96, -5f, -5f, -3.6f, 10f, 3f, 7f, PartPose.f_171404_);
        box(root, "tabard", 96, 64, -3f, -2f, -3.9f, 6f, 9f, 1f, PartPose.f_171404_);
        // Posed with Y -20, the top edge of the chest box, which spans -20 to -8.
        PartDefinition head = box(root, "head", 42, 0, -4f, -8f, -4f, 8f, 8f, 8f,
                PartPose.m_171419_(0f, -20f, 0f));
        // Jaw and mouth sit slightly in front of the head's face.
        box(head, "jaw", 42, 20, -3f, -2f, -4.7f, 6f, 3f, 4f, PartPose.f_171404_);
        box(head, "mouth", 96, 64, -2f, -1.1f, -4.9f, 4f, 0.9f, 0.5f, PartPose.f_171404_);
        for (int side : new int[]{-1, 1}) {
            // Two eyes per side, stacked 2 apart in Y, named eye-10, eye-11, eye10 and eye11.
            for (int i = 0; i < 2; i++) {
                box(head, "eye" + side + i, 96, 32,
                        side < 0 ? -3.2f : 1.2f, -6.3f + i * 2f, -4.25f,
                        2f, 1f, 0.5f, PartPose.f_171404_);
            }
            box(head, "brow" + side, 42, 24,
                    side < 0 ? -3.6f : 0.7f, -6.9f, -4.6f, 2.9f, 0.6f, 1f,
                    PartPose.m_171430_(0, 0, side * 0.1f));
            PartDefinition horn = box(head, "horn" + side, 96, 0,
                    -1f, -6f, -1f, 2f, 6f, 2f,
                    PartPose.m_171423_(side * 3f, -6f, 0, 0, 0, side * 0.55f));
            // The tip box spans Y -9 to -5 and overlaps the horn's -6 to 0 by one unit.
            box(horn, "tip", 96, 0, -0.6f, -9f, -0.6f, 1.2f, 4f, 1.2f,
                    PartPose.m_171430_(0, 0, -side * 0.25f));
            PartDefinition arm = box(root, "arm" + side, 0, 40, -2.5f, 0f, -3f,
                    5f, 14f, 6f, PartPose.m_171423_(side * 8f, -19f, 0, 0, 0, -side * 0.08f));
            box(arm, "cuff", 96, 96, -2.8f, 9f, -3.3f, 5.6f, 2f, 6.6f, PartPose.f_171404_);
            for (int i = 0; i < 3; i++) {
                // Claws start at Y 14, the lower end of the arm box, with X starts of -2, -0.5 and
                // 1.
                box(arm, "claw" + i, 96, 0, -2f + i * 1.5f, 14f, -3f,
                        1f, 2f, 1f, PartPose.m_171430_(-0.3f, 0, 0));
            }
            box(root, "leg" + side, 24, 40, -2.8f, 0f, -2.8f, 5.6f, 14f, 5.6f,
                    PartPose.m_171419_(side * 3f, 0f, 0f));
            // The foot shares the leg's pose and spans Y 12 to 14 inside the leg's 0 to 14, but it
            // is a separate child of the root.
            box(root, "foot" + side, 24, 62, -3f, 12f, -4f, 6f, 2f, 7f,
                    PartPose.m_171419_(side * 3f, 0f, 0f));
        }
        return LayerDefinition.m_171565_(mesh, 128, 128).m_171564_();
    }

    /** Flaps the wings and sways the tail feathers. */
    public static void wings(ModelPart soul, float age) {
        // The fan follows the wing beat with a slight lag.
        float beat = (float) Math.sin(age * 0.34f);
        // trail lags beat by 0.7 radians, about 2 age units at 0.34 per unit, and one beat cycle
        // lasts about 18.5 units.
        float trail = (float) Math.sin(age * 0.34f - 0.7f);
        for (int side : new int[]{-1, 1}) {
            // Children are looked up by the names soul() gives them, so this needs a part built by
            // soul(), and any rename there must be matched here.
            ModelPart wing = soul.m_171324_("wing" + side);
            // beat swings this between 0.1 - 0.27 = -0.17 and 0.37, and side mirrors it for the
            // other wing.
            wing.f_104205_ = side * (0.1f + beat * 0.27f);
            wing.f_104204_ = -side * 0.11f;
            ModelPart fan = wing.m_171324_("fan");
            fan.f_104205_ = side * (0.06f + trail * 0.18f);
            fan.f_104204_ = side * (0.1f - beat * 0.05f);
            for (int i = 0; i < 5; i++) {
                // Each feather's phase trails the previous one by 0.16 radians, with amplitude
                // 0.06, so a ripple runs along the fan.
                fan.m_171324_("feather" + i).f_104203_ =
                        (float) Math.sin(age * 0.34f - i * 0.16f) * 0.06f;
            }
        }
        for (int i = 0; i < 5; i++) {
            // The value stays negative, between -0.125 and -0.035, and each strip runs 0.3 radians
            // behind the last at the slower 0.22 rate.
            soul.m_171324_("tail" + i).f_104203_ =
                    -0.08f + (float) Math.sin(age * 0.22f - i * 0.3f) * 0.045f;
        }
    }

    /**
     * Sets two angle fields on the seven strips built by cloak(). One rises linearly with
     * horizontalMotion on top of a small wave, and the other spreads the strips symmetrically
     * about the middle one.
     */
    public static void cape(ModelPart cloak, float age, float horizontalMotion) {
        for (int i = 0; i < 7; i++) {
            ModelPart tail = cloak.m_171324_("tail" + i);
            // horizontalMotion is not bounded: 0.5 gives 0.39 ± 0.035, and larger values keep
            // raising the angle.
            tail.f_104203_ = 0.09f + horizontalMotion * 0.6f
                    + (float) Math.sin(age * 0.07 + i * 0.5) * 0.035f;
            // Steps by 0.024, from -0.072 at i = 0 through 0 at i = 3 to 0.072 at i = 6.
            tail.f_104205_ = (i - 3) * 0.024f;
        }
    }
}
