// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.presets.WorldPreset): only what is called.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    public WorldPreset() {}

    public WorldDimensions m_247748_() { return new WorldDimensions(); }
}
