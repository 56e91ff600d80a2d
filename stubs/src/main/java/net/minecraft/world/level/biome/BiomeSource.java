// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.BiomeSource): only what sbs calls.
package net.minecraft.world.level.biome;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /** CODEC: decodes any biome source to a fixed one of the plains-like biome the stand-in's levels use (it has no biome data). */
    public static final Codec<BiomeSource> f_47888_ = new Codec<>() {
        @Override public BiomeSource decode(JsonElement json) { return new FixedBiomeSource(Holder.m_205709_(Biome.plains())); }
        @Override public String toString() { return "BiomeSource"; }
    };

    protected BiomeSource() {}
}
