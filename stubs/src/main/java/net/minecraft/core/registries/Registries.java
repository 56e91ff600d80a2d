// Stand-in for Minecraft 1.20.1 (net.minecraft.core.registries.Registries): only what is called.
package net.minecraft.core.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public class Registries {
    public static final ResourceKey<Registry<Block>> f_256747_ = create("block");
    public static final ResourceKey<Registry<Codec<? extends ChunkGenerator>>> f_256783_ = create("worldgen/chunk_generator");
    public static final ResourceKey<Registry<Feature<?>>> f_256833_ = create("worldgen/feature");
    public static final ResourceKey<Registry<Level>> f_256858_ = create("dimension");
    public static final ResourceKey<Registry<Item>> f_256913_ = create("item");
    public static final ResourceKey<Registry<net.minecraft.world.effect.MobEffect>> f_256929_ = create("mob_effect");
    public static final ResourceKey<Registry<StructureType<?>>> f_256938_ = create("worldgen/structure_type");
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = create("entity_type");
    public static final ResourceKey<Registry<Structure>> f_256944_ = create("worldgen/structure");
    public static final ResourceKey<Registry<StructureTemplatePool>> f_256948_ = create("worldgen/template_pool");
    public static final ResourceKey<Registry<Biome>> f_256952_ = create("worldgen/biome");
    public static final ResourceKey<Registry<WorldPreset>> f_256729_ = create("worldgen/world_preset");
    public static final ResourceKey<Registry<DamageType>> f_268580_ = create("damage_type");
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = create("creative_mode_tab");

    private static <T> ResourceKey<Registry<T>> create(String name) {
        return ResourceKey.m_135788_(new ResourceLocation(name));
    }
}
