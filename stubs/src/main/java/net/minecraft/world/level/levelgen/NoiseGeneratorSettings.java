// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.NoiseGeneratorSettings): only what is called (no settings are modelled).
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings() {
}
