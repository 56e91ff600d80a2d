// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.BiomeSource): only what is called.
package net.minecraft.world.level.biome;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class BiomeSource {
    /**
     * CODEC: "minecraft:fixed" is its "biome", a holder of that key (the stand-in has no biome data: its value is the
     * plains-like biome); vanilla's other biome sources are not stood in.
     */
    public static final Codec<BiomeSource> f_47888_ = new Codec<>() {
        @Override public BiomeSource decode(JsonElement json) {
            JsonObject source = json.getAsJsonObject();
            if (!source.get("type").getAsString().equals("minecraft:fixed"))
                throw new IllegalArgumentException("Biome source not stood in: " + source.get("type"));
            return new FixedBiomeSource(new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(source.get("biome").getAsString())), Biome.plains()));
        }
        @Override public String toString() { return "BiomeSource"; }
    };

    protected BiomeSource() {}

    /** getNoiseBiome: the biome at a quart position (block >> 2). */
    public abstract Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler);
}
