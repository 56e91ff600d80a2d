// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.StructureType): only what is called, and
// vanilla's minecraft:jigsaw type (the other vanilla types are not stood in).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

public interface StructureType<S extends Structure> {
    StructureType<JigsawStructure> JIGSAW = register("jigsaw", JigsawStructure.CODEC);

    Codec<S> m_226879_();

    private static <S extends Structure> StructureType<S> register(String name, Codec<S> codec) {
        return Registry.m_122965_(BuiltInRegistries.STRUCTURE_TYPE, new ResourceLocation(name), (StructureType<S>) () -> codec);
    }
}
