// Stand-in for Minecraft 1.20.1 (net.minecraft.core.registries.BuiltInRegistries): only what sbs calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = new MappedRegistry<>(Registries.f_256747_);
    /** The vanilla entity types register themselves here as EntityType loads; the mod's join them through Forge's registry. */
    public static final Registry<net.minecraft.world.entity.EntityType<?>> f_256780_ = new MappedRegistry<>(Registries.f_256939_);
}
