// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.GenerationStep): only what is called.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Carving { AIR, LIQUID }

    public enum Decoration {
        RAW_GENERATION, LAKES, LOCAL_MODIFICATIONS, UNDERGROUND_STRUCTURES, SURFACE_STRUCTURES, STRONGHOLDS,
        UNDERGROUND_ORES, UNDERGROUND_DECORATION, FLUID_SPRINGS, VEGETAL_DECORATION, TOP_LAYER_MODIFICATION
    }
}
