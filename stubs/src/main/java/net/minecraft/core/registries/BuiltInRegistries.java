// Stand-in for Minecraft 1.20.1 (net.minecraft.core.registries.BuiltInRegistries): only what sbs calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = new MappedRegistry<>(Registries.f_256747_);
}
