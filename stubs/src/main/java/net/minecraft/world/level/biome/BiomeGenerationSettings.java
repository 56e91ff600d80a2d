// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.BiomeGenerationSettings): only what is called (the placed
// features at each decoration step; no carvers). The stand-in's biomes have none of their own: Forge's biome modifiers add them.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    public static final BiomeGenerationSettings f_47776_ = new BiomeGenerationSettings();
    private final List<List<Holder<PlacedFeature>>> features = new ArrayList<>();

    BiomeGenerationSettings() {
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) features.add(new ArrayList<>());
    }

    /** features: the placed features of each step, in step order. */
    public List<List<Holder<PlacedFeature>>> features() { return features; }

    public boolean hasFeature(PlacedFeature feature) {
        return features.stream().anyMatch(step -> step.stream().anyMatch(holder -> holder.m_203334_() == feature));
    }

    /** Forge's BiomeGenerationSettingsBuilder.addFeature, as a biome modifier adds one (Forge modifies each biome at server start). */
    public void addFeature(GenerationStep.Decoration step, Holder<PlacedFeature> feature) { features.get(step.ordinal()).add(feature); }
}
