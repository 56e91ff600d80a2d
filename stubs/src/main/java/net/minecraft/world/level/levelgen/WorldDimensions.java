// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.WorldDimensions): only what is called (the dimensions a world is created with; none are modelled).
package net.minecraft.world.level.levelgen;

public record WorldDimensions() {
}
