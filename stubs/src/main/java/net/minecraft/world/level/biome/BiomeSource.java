// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.BiomeSource): only what sbs calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

public abstract class BiomeSource {
    /** CODEC (the stand-in's codecs describe shape only). */
    public static final Codec<BiomeSource> f_47888_ = new Codec<>() {
        @Override public String toString() { return "BiomeSource"; }
    };

    protected BiomeSource() {}
}
