// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.Biome): only what is called.
// The builder carries the Mojang names QuantumPreview calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;
    private final BiomeSpecialEffects specialEffects;
    private final BiomeGenerationSettings generationSettings;
    private final MobSpawnSettings mobSettings;

    Biome(boolean hasPrecipitation, float temperature, float downfall, BiomeSpecialEffects effects, BiomeGenerationSettings generation, MobSpawnSettings mobs) {
        this.hasPrecipitation = hasPrecipitation; this.temperature = temperature; this.downfall = downfall;
        this.specialEffects = effects; this.generationSettings = generation; this.mobSettings = mobs;
    }

    /** Plains-like climate, for levels that have no biome data of their own. */
    public static Biome plains() {
        return new Biome(true, 0.8F, 0.4F, new BiomeSpecialEffects.Builder().m_48018_(), new BiomeGenerationSettings(), MobSpawnSettings.f_48326_);
    }

    /** getGenerationSettings (with what Forge's biome modifiers added). */
    public BiomeGenerationSettings m_47536_() { return generationSettings; }

    /** Whether snow forms here: cold enough at this height (temperature drops above y 80). */
    public boolean m_198904_(BlockPos pos) {
        // The drop above y 80 has no noise term here; the game adds a value from the x and z
        // position before scaling, so its snow line varies across the map.
        float t = temperature - (Math.max(0, pos.m_123342_() - 80) * 0.00125F);
        return t < 0.15F;
    }

    public static class BiomeBuilder {
        private boolean hasPrecipitation = true;
        private Float temperature;
        private Float downfall;
        private BiomeSpecialEffects specialEffects;
        private MobSpawnSettings mobSpawnSettings;
        private BiomeGenerationSettings generationSettings;

        public BiomeBuilder() {}

        public BiomeBuilder m_264558_(boolean v) { this.hasPrecipitation = v; return this; }
        public BiomeBuilder m_47609_(float v) { this.temperature = v; return this; }
        public BiomeBuilder m_47611_(float v) { this.downfall = v; return this; }
        public BiomeBuilder m_47603_(BiomeSpecialEffects v) { this.specialEffects = v; return this; }
        public BiomeBuilder m_47605_(MobSpawnSettings v) { this.mobSpawnSettings = v; return this; }
        public BiomeBuilder m_47601_(BiomeGenerationSettings v) { this.generationSettings = v; return this; }
        public Biome m_47592_() {
            if (temperature == null || downfall == null || specialEffects == null || mobSpawnSettings == null || generationSettings == null)
                throw new IllegalStateException("You are missing parameters to build a proper biome\n" + this);
            return new Biome(hasPrecipitation, temperature, downfall, specialEffects, generationSettings, mobSpawnSettings);
        }
    }
}
