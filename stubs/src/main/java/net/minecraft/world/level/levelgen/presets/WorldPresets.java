// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.presets.WorldPresets): only what is called.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class WorldPresets {
    /** NORMAL */
    public static final ResourceKey<WorldPreset> f_226438_ = ResourceKey.m_135785_(Registries.f_256729_, new ResourceLocation("normal"));
}
