// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.MobSpawnSettings): only what is called (no spawners are modelled).
package net.minecraft.world.level.biome;

public class MobSpawnSettings {
    public static final MobSpawnSettings f_48326_ = new MobSpawnSettings();

    MobSpawnSettings() {}
}
