// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.ChunkGenerator): only what sbs calls.
// Generators are not run by the stand-in's levels; the class keeps the shape sbs's generators override.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    protected final BiomeSource f_62137_;

    public ChunkGenerator(BiomeSource biomeSource) { this.f_62137_ = biomeSource; }

    protected abstract Codec<? extends ChunkGenerator> m_6909_();
    public BiomeSource m_62218_() { return f_62137_; }

    public abstract void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step);
    public abstract void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk);
    public abstract void m_6929_(WorldGenRegion region);
    public abstract CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk);
    public abstract int m_6331_();
    public abstract int m_6337_();
    public abstract int m_142062_();
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);
    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random);
    public abstract void m_213600_(List<String> info, RandomState random, BlockPos pos);

    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {}
    public void m_255037_(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures, ChunkAccess chunk, StructureTemplateManager templates) {}
    @Nullable public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> structures, BlockPos center, int radius, boolean skipKnown) { return null; }
    public int m_223221_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return m_214096_(x, z, type, level, random); }
}
