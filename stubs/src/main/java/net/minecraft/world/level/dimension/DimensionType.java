// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.dimension.DimensionType): only what is called.
// The record keeps the components the mod reads (ultraWarm) and the build range the stand-in's levels use.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_63857_, int f_156647_, int f_156648_) {
    public static final DimensionType OVERWORLD = new DimensionType(false, -64, 384);
    public static final DimensionType NETHER = new DimensionType(true, 0, 256);
    public static final DimensionType END = new DimensionType(false, 0, 256);
}
