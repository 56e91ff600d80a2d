// Stand-in for Forge 47 (net.minecraftforge.common.world.ForgeBiomeModifiers): only what is called (forge:add_features).
package net.minecraftforge.common.world;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class ForgeBiomeModifiers {
    private ForgeBiomeModifiers() {}

    /** forge:add_features: each biome in "biomes" gets the "features" at the "step". */
    public record AddFeaturesBiomeModifier(HolderSet<Biome> biomes, HolderSet<PlacedFeature> features, GenerationStep.Decoration step) implements BiomeModifier {
        @Override public void modify(Holder<Biome> biome, BiomeGenerationSettings generation) {
            if (biomes.m_203333_(biome)) features.forEach(feature -> generation.addFeature(step, feature));
        }
    }
}
