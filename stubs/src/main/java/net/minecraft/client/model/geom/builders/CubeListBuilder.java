// Stand-in for Minecraft 1.20.1 (net.minecraft.client.model.geom.builders.CubeListBuilder): only what is called.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;

public class CubeListBuilder {
    private static final Set<Direction> ALL_VISIBLE = EnumSet.allOf(Direction.class);
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    public CubeListBuilder m_171514_(int x, int y) {
        this.xTexOffs = x;
        this.yTexOffs = y;
        return this;
    }

    public CubeListBuilder m_171480_() {
        return m_171555_(true);
    }

    public CubeListBuilder m_171555_(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, x, y, z, width, height, depth, CubeDeformation.f_171458_, mirror, ALL_VISIBLE));
        return this;
    }

    public CubeListBuilder m_171488_(float x, float y, float z, float width, float height, float depth, CubeDeformation deformation) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, x, y, z, width, height, depth, deformation, mirror, ALL_VISIBLE));
        return this;
    }

    public List<CubeDefinition> m_171557_() {
        return List.copyOf(cubes);
    }
}
