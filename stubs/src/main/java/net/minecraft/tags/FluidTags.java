// Stand-in for Minecraft 1.20.1 (net.minecraft.tags.FluidTags): only what is called. Members as in vanilla 1.20.1 data.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private static final ResourceKey<Registry<Fluid>> FLUID = ResourceKey.m_135788_(new ResourceLocation("fluid"));
    /** WATER */
    public static final TagKey<Fluid> f_13131_ = TagKey.vanilla(FLUID, "water", "water", "flowing_water");

    private FluidTags() {}
}
