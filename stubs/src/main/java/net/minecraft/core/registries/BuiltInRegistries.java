// Stand-in for Minecraft 1.20.1 (net.minecraft.core.registries.BuiltInRegistries): only what is called.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = new MappedRegistry<>(Registries.f_256747_);
    /** The vanilla items and effects register themselves here as Items and MobEffects load; the mod's join them through Forge's registries. */
    public static final Registry<net.minecraft.world.item.Item> f_257033_ = new MappedRegistry<>(Registries.f_256913_);
    public static final Registry<net.minecraft.world.effect.MobEffect> f_256974_ = new MappedRegistry<>(Registries.f_256929_);
    /** Vanilla's structure types register here as StructureType loads; the mod's join them through Forge's registry. */
    public static final Registry<net.minecraft.world.level.levelgen.structure.StructureType<?>> STRUCTURE_TYPE = new MappedRegistry<>(Registries.f_256938_);
    /** The vanilla entity types register themselves here as EntityType loads; the mod's join them through Forge's registry. An unknown id gives the pig, as in the game. */
    public static final Registry<net.minecraft.world.entity.EntityType<?>> f_256780_ = new net.minecraft.core.DefaultedMappedRegistry<>("pig", Registries.f_256939_);
}
