// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.biome.Climate): the sampler a biome source is asked with.
package net.minecraft.world.level.biome;

public class Climate {
    /** The climate noises at a position; the stand-in's biome sources are fixed, so it carries none. */
    public record Sampler() {}
}
