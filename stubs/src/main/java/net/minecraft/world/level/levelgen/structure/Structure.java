// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.Structure): only what sbs calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final Structure.StructureSettings f_226555_;

    protected Structure(Structure.StructureSettings settings) { this.f_226555_ = settings; }

    public static <S extends Structure> Codec<S> m_226607_(Function<Structure.StructureSettings, S> factory) {
        return new Codec<>() {
            @Override public String toString() { return "Structure"; }
        };
    }

    public abstract StructureType<?> m_213658_();
    protected abstract Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context);

    public StructureStart m_226596_(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomes, RandomState random, StructureTemplateManager templates,
                                    long seed, ChunkPos chunk, int references, LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
        Structure.GenerationContext context = new Structure.GenerationContext(registries, generator, biomes, random, templates,
                RandomSource.m_216335_(seed ^ chunk.m_45588_()), seed, chunk, height, validBiome);
        Optional<Structure.GenerationStub> stub = m_214086_(context);
        return stub.isPresent() ? new StructureStart(this, chunk, references, stub.get().f_226675_()) : StructureStart.f_73561_;
    }

    public record StructureSettings(HolderSet<Biome> f_226688_, GenerationStep.Decoration f_226690_) {}

    public record GenerationStub(BlockPos f_226675_) {}

    public record GenerationContext(RegistryAccess f_226621_, ChunkGenerator f_226622_, BiomeSource f_226623_, RandomState f_226624_,
                                    StructureTemplateManager f_226625_, RandomSource f_226626_, long f_226627_, ChunkPos f_226628_,
                                    LevelHeightAccessor f_226629_, Predicate<Holder<Biome>> f_226630_) {}
}
