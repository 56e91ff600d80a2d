// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.BiomeGenerationSettings): only what is called (no features are modelled).
package net.minecraft.world.level.biome;

public class BiomeGenerationSettings {
    public static final BiomeGenerationSettings f_47776_ = new BiomeGenerationSettings();

    BiomeGenerationSettings() {}
}
