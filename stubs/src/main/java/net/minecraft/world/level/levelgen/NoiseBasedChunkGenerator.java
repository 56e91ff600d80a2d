// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator): only what is called.
// The stand-in does not run noise generation: a noise level is flat (solid at y <= 63, as the stand-in's flat levels are),
// so chunks are returned as they are and heights and columns answer that shape.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final Codec<NoiseBasedChunkGenerator> f_64314_ = new Codec<>() {
        @Override public String toString() { return "NoiseBasedChunkGenerator"; }
    };
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> m_224341_() { return settings; }

    @Override protected Codec<? extends ChunkGenerator> m_6909_() { return f_64314_; }
    /**
     * Carving, surface building and mob spawning do nothing here.
     */
    @Override public void m_213679_(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {}
    @Override public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {}
    @Override public void m_6929_(WorldGenRegion region) {}
    @Override public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) { return CompletableFuture.completedFuture(chunk); }
    /**
     * These are fixed whatever the settings hold; the game reads depth, sea level and bottom from
     * the noise settings.
     */
    @Override public int m_6331_() { return 384; }
    @Override public int m_6337_() { return 63; }
    @Override public int m_142062_() { return -64; }
    /**
     * x, z, the heightmap type and random are ignored, so every column answers the same height,
     * clamped into the level.
     */
    @Override public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        return Math.max(level.m_141937_(), Math.min(level.m_151558_(), Level.FLAT_GROUND_Y + 1));
    }
    @Override public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] column = new BlockState[level.m_141928_()];
        for (int i = 0; i < column.length; i++) {
            int y = level.m_141937_() + i;
            column[i] = (y > Level.FLAT_GROUND_Y ? Blocks.f_50016_ : i == 0 ? Blocks.f_50752_ : Blocks.f_50069_).m_49966_();
        }
        return new NoiseColumn(level.m_141937_(), column);
    }
    @Override public void m_213600_(List<String> info, RandomState random, BlockPos pos) {}
}
