package net.milator.client;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

/**
 * Gives a baked Doom root its faceplate and groups the hood under the head.
 *
 * The faceplate is the head's own geometry, so DoomRig.select shows it by clearing the head's
 * skipDraw; the hood pieces and the skull move into a "cowl" child that select toggles one by one.
 */
public final class DoomMask {
    /** The nine head children DoomModels creates for both the Steve and the Alex mesh. */
    static final String[] COWL = {
            "skull", "hood_roof", "hood_back", "hood_side_-1", "hood_lip_-1", "hood_brow_-1",
            "hood_side_1", "hood_lip_1", "hood_brow_1"
    };
    /** The root children of a humanoid rig; HumanoidModel looks every one of them up. */
    static final String[] ROOT = {"head", "hat", "body", "left_arm", "right_arm", "left_leg", "right_leg"};

    /**
     * Faceplate boxes as {u, v, x, y, z, width, height, depth} in the head frame, on the same
     * 256x256 sheet and 64-pixel UV grid as DoomModels. The plate sits at z -4.55 to -4.05, just
     * in front of the face and inside the hood lips (x ±3.55 and beyond). Eye sockets are left open
     * at y -5.1 to -4.0 between x ±0.8 and ±3.0.
     */
    static final float[][] PLATE = {
            // faceted forehead: a full-width brow plate, a raised ridge over the eyes and a centre
            // facet
            {128, 0, -3.6F, -8.1F, -4.55F, 7.2F, 3.0F, 0.5F},
            {64, 0, -3.0F, -6.0F, -4.75F, 6.0F, 0.9F, 0.2F},
            {64, 0, -1.0F, -8.0F, -4.7F, 2.0F, 2.0F, 0.15F},
            // temples beside the open eye sockets, and the bridge between them
            {128, 0, -3.6F, -5.1F, -4.55F, 0.6F, 1.1F, 0.5F},
            {128, 0, 3.0F, -5.1F, -4.55F, 0.6F, 1.1F, 0.5F},
            {128, 0, -0.8F, -5.1F, -4.6F, 1.6F, 1.1F, 0.55F},
            // tapered nose: the upper nose, the base plate under it and a narrower tip in front
            {64, 0, -0.8F, -4.0F, -4.75F, 1.6F, 1.4F, 0.7F},
            {128, 0, -0.8F, -2.6F, -4.55F, 1.6F, 1.0F, 0.5F},
            {64, 0, -0.5F, -2.6F, -4.85F, 1.0F, 0.6F, 0.3F},
            // cheeks: outer and inner plates with a recessed channel 0.25 deeper between them,
            // mirrored about x = 0
            {128, 0, -3.6F, -4.0F, -4.55F, 1.5F, 2.4F, 0.5F},
            {128, 0, -2.1F, -4.0F, -4.3F, 0.35F, 2.4F, 0.25F},
            {128, 0, -1.75F, -4.0F, -4.55F, 0.95F, 2.4F, 0.5F},
            {128, 0, 2.1F, -4.0F, -4.55F, 1.5F, 2.4F, 0.5F},
            {128, 0, 1.75F, -4.0F, -4.3F, 0.35F, 2.4F, 0.25F},
            {128, 0, 0.8F, -4.0F, -4.55F, 0.95F, 2.4F, 0.5F},
            // jaw, and a compact breathing vent of three slats 0.8 apart
            {128, 0, -3.2F, -1.6F, -4.55F, 6.4F, 1.5F, 0.5F},
            {64, 0, -1.0F, -1.35F, -4.75F, 0.4F, 1.0F, 0.2F},
            {64, 0, -0.2F, -1.35F, -4.75F, 0.4F, 1.0F, 0.2F},
            {64, 0, 0.6F, -1.35F, -4.75F, 0.4F, 1.0F, 0.2F},
    };

    /**
     * Returns a new root holding the same parts as the given one, except that the head carries
     * the faceplate and keeps its nine pieces under "cowl". The parts themselves are reused, not
     * copied.
     */
    public static ModelPart attach(ModelPart root) {
        ModelPart head = root.m_171324_("head");
        Map<String, ModelPart> cowl = new LinkedHashMap<>();
        for (String name : COWL) cowl.put(name, head.m_171324_(name));
        List<ModelPart.Cube> plate = new ArrayList<>();
        for (float[] box : PLATE)
            plate.add(new ModelPart.Cube((int) box[0], (int) box[1], box[2], box[3], box[4], box[5], box[6], box[7],
                    0, 0, 0, false, 256, 256, EnumSet.allOf(Direction.class)));
        ModelPart masked = new ModelPart(plate, Map.of("cowl", new ModelPart(List.of(), cowl)));
        // The new head keeps the old head's pivot, both as its current and its initial pose.
        masked.m_171322_(head.m_171308_());
        masked.m_233560_(head.m_233566_());
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : ROOT) parts.put(name, name.equals("head") ? masked : root.m_171324_(name));
        return new ModelPart(List.of(), parts);
    }
}
