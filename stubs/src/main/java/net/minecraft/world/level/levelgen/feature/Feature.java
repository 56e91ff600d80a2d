// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.feature.Feature): only what is called.
package net.minecraft.world.level.levelgen.feature;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configuredCodec;

    public Feature(Codec<FC> codec) { this.configuredCodec = codec; }

    /** configuredCodec: this feature with its "config", read by the feature's own codec (a configured feature's file). */
    public Codec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec() {
        return new Codec<>() {
            @Override public ConfiguredFeature<FC, Feature<FC>> decode(JsonElement json) {
                return new ConfiguredFeature<>(Feature.this, configuredCodec.decode(json.getAsJsonObject().get("config")));
            }
            @Override public String toString() { return "ConfiguredFeature[" + configuredCodec + "]"; }
        };
    }

    /** place: the feature at the origin, with that config. */
    public boolean place(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return m_142674_(new FeaturePlaceContext<>(level, generator, random, origin, config));
    }

    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);
}
