// Stand-in for Minecraft 1.20.1 (net.minecraft.client.model.geom.builders.PartDefinition): only what is called.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose partPose) {
        this.cubes = cubes;
        this.partPose = partPose;
    }

    public PartDefinition m_171599_(String name, CubeListBuilder builder, PartPose pose) {
        PartDefinition child = new PartDefinition(builder.m_171557_(), pose);
        PartDefinition old = children.put(name, child);
        if (old != null) child.children.putAll(old.children);
        return child;
    }

    /**
     * A name with no child throws here, while the game's PartDefinition gives null and only
     * ModelPart's child lookup throws.
     */
    public PartDefinition m_171597_(String name) {
        PartDefinition child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public ModelPart m_171583_(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.m_171583_(texWidth, texHeight)));
        List<ModelPart.Cube> bakedCubes = cubes.stream().map(cube -> cube.m_171455_(texWidth, texHeight)).toList();
        ModelPart part = new ModelPart(bakedCubes, baked);
        part.m_233560_(partPose);
        part.m_171322_(partPose);
        return part;
    }
}
