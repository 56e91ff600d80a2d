// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.FixedBiomeSource): only what is called.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class FixedBiomeSource extends BiomeSource {
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) { this.biome = biome; }

    public Holder<Biome> biome() { return biome; }

    @Override public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) { return biome; }
}
