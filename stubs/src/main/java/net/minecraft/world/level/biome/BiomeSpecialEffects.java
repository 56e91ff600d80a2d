// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.BiomeSpecialEffects): only what is called.
// The builder carries the Mojang names QuantumPreview calls.
package net.minecraft.world.level.biome;

public class BiomeSpecialEffects {
    private final int fogColor;
    private final int waterColor;
    private final int waterFogColor;
    private final int skyColor;

    BiomeSpecialEffects(int fogColor, int waterColor, int waterFogColor, int skyColor) {
        this.fogColor = fogColor; this.waterColor = waterColor; this.waterFogColor = waterFogColor; this.skyColor = skyColor;
    }


    public static class Builder {
        private int fogColor = 12638463;
        private int waterColor = 4159204;
        private int waterFogColor = 329011;
        private int skyColor = 7907327;

        public Builder m_48019_(int v) { this.fogColor = v; return this; }
        public Builder m_48034_(int v) { this.waterColor = v; return this; }
        public Builder m_48037_(int v) { this.waterFogColor = v; return this; }
        public Builder m_48040_(int v) { this.skyColor = v; return this; }
        /**
         * Never fails: unset colours keep the defaults above, where Minecraft's build throws when
         * the fog, water, water-fog or sky colour is missing.
         */
        public BiomeSpecialEffects m_48018_() { return new BiomeSpecialEffects(fogColor, waterColor, waterFogColor, skyColor); }
    }
}
