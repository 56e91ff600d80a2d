// Stand-in for Minecraft 1.20.1 (net.minecraft.client.model.geom.builders.CubeDefinition): only what the stand-in needs.
package net.minecraft.client.model.geom.builders;

import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public final class CubeDefinition {
    private final int texU;
    private final int texV;
    private final float x, y, z, width, height, depth;
    private final CubeDeformation grow;
    private final boolean mirror;
    private final Set<Direction> faces;

    CubeDefinition(int texU, int texV, float x, float y, float z, float width, float height, float depth, CubeDeformation grow, boolean mirror, Set<Direction> faces) {
        this.texU = texU;
        this.texV = texV;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.grow = grow;
        this.mirror = mirror;
        this.faces = faces;
    }

    /**
     * The texture size reaches the cube unscaled here, while the game's CubeDefinition first
     * multiplies it by the cube's texture scale.
     */
    public ModelPart.Cube m_171455_(int texWidth, int texHeight) {
        return new ModelPart.Cube(texU, texV, x, y, z, width, height, depth, grow.growX, grow.growY, grow.growZ, mirror, texWidth, texHeight, faces);
    }
}
