// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.NoiseGeneratorSettings): only what sbs calls (no settings are modelled).
package net.minecraft.world.level.levelgen;

public record NoiseGeneratorSettings() {
}
