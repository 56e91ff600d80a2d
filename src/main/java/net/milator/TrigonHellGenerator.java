/*
 * Generates a fixed arena world without noise: one function gives the block at every coordinate,
 * built from a wavy floor, spike needles and floating islands laid out on hashed grid cells. Chunk
 * filling, noise columns and base height all derive from those same height functions, so they
 * agree with each other. Carving, surface, decoration and mob-spawn steps do nothing, and the
 * codec stores only the biome source.
 */
package net.milator;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public final class TrigonHellGenerator extends ChunkGenerator {

    public static final Codec<TrigonHellGenerator> CODEC = RecordCodecBuilder.create(instance -> instance.group(BiomeSource.f_47888_.fieldOf("biome_source").forGetter(generator -> generator.f_62137_)).apply(instance, TrigonHellGenerator::new));

    public TrigonHellGenerator(BiomeSource source) {
        super(source);
    }

    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    public static int floor(int x, int z) {
        // Within radius 45 of the origin (2025 squared) the floor is flat at 60; beyond it three
        // sine waves move it from 57 by at most 19 blocks either way.
        return x * (long) x + z * (long) z < 2025L ? 60 : 57 + (int) (Math.sin(x * 0.034D) * 8.0D + Math.cos(z * 0.041D) * 7.0D + Math.sin((x + z) * 0.079D) * 4.0D);
    }

    static int needle(int x, int z) {
        // No needles inside radius 48.
        if (x * (long) x + z * (long) z < 2304L) {
            return 0;
        }
        long hash = QuantumMazeGenerator.hash(Math.floorDiv(x, 16), Math.floorDiv(z, 16), 4371976L);
        int dx = Math.floorMod(x, 16) - 8;
        int dz = Math.floorMod(z, 16) - 8;
        // Three of eight cells (low hash bits 0 to 2) get a needle centred in the cell; its height
        // is 80 plus bits 8 to 11, minus 3 per block of Manhattan distance, so a centre nibble of
        // 5 gives 85 and one step diagonal gives 79.
        return (hash & 7L) < 3L && dx * dx + dz * dz < 7 ? 80 + (int) (hash >>> 8 & 15L) - 3 * (Math.abs(dx) + Math.abs(dz)) : 0;
    }

    static int island(int x, int z) {
        if (x * (long) x + z * (long) z < 3025L) {
            return 0;
        }
        long hash = QuantumMazeGenerator.hash(Math.floorDiv(x, 48), Math.floorDiv(z, 48), 7829014L);
        int dx = Math.floorMod(x, 48) - 24;
        int dz = Math.floorMod(z, 48) - 24;
        // One cell in eight gets an island: a disc with squared radius under 70 around the cell
        // centre, topped at 102.
        return (hash & 7L) == 0L && dx * dx + dz * dz < 70 ? 102 : 0;
    }

    public static BlockState block(int x, int y, int z) {
        if (y == 0) {
            return Blocks.f_50752_.m_49966_();
        }
        int floor = floor(x, z);
        int needle = needle(x, z);
        int island = island(x, z);
        // The underside rises a quarter block per unit of Manhattan distance, so the island is six
        // blocks thick at its centre (97 to 102) and thinner toward its edge.
        if (island > 0 && y <= island && y >= island - 5 + (Math.abs(Math.floorMod(x, 48) - 24) + Math.abs(Math.floorMod(z, 48) - 24)) / 4) {
            return (y == island ? Blocks.f_50730_ : Blocks.f_50137_).m_49966_();
        }
        if (needle > 0 && y <= needle) {
            return (y == needle && needle % 3 == 0 ? Blocks.f_50701_ : Blocks.f_50137_).m_49966_();
        }
        if (y <= floor) {
            // Floor tops below 64 use one block; higher tops alternate by height, with one block
            // when divisible by 4.
            return (y == floor ? floor < 64 ? Blocks.f_50450_ : floor % 4 == 0 ? Blocks.f_50136_ : Blocks.f_50730_ : Blocks.f_50137_).m_49966_();
        }
        if (y <= 63) {
            return Blocks.f_49991_.m_49966_();
        }
        return Blocks.f_50016_.m_49966_();
    }

    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState state, StructureManager manager, ChunkAccess access) {
        return CompletableFuture.supplyAsync(() -> {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int minX = access.m_7697_().m_45604_();
            int minZ = access.m_7697_().m_45605_();
            for (int dx = 0; dx < 16; dx++) {
                for (int dz = 0; dz < 16; dz++) {
                    // 106 clears the tallest feature: islands top at 102 and needles at most at
                    // 95.
                    for (int y = 0; y <= 106; y++) {
                        BlockState state1 = block(minX + dx, y, minZ + dz);
                        // Air is skipped, since a new chunk needs nothing written there.
                        if (!state1.m_60795_()) {
                            access.m_6978_(pos.m_122178_(minX + dx, y, minZ + dz), state1, false);
                        }
                    }
                }
            }
            return access;
        }, executor);
    }

    public void m_213679_(WorldGenRegion region, long seed, RandomState state, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess access, GenerationStep.Carving carving) {
    }

    public void m_214194_(WorldGenRegion region, StructureManager structureManager, RandomState state, ChunkAccess access) {
    }

    public void m_6929_(WorldGenRegion region) {
    }

    public int m_6331_() {
        return 128;
    }

    public int m_6337_() {
        return 64;
    }

    public int m_142062_() {
        return 0;
    }

    public int m_214096_(int x, int z, Heightmap.Types types, LevelHeightAccessor accessor, RandomState state) {
        // At least 64, otherwise one above the tallest of island, needle or floor at that column.
        return Math.max(64, Math.max(island(x, z) + 1, Math.max(needle(x, z) + 1, floor(x, z) + 1)));
    }

    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor accessor, RandomState state) {
        // Fills all 128 heights from the same block function, matching the 0 to 128 range reported
        // above.
        BlockState[] states = new BlockState[128];
        for (int y = 0; y < 128; y++) {
            states[y] = block(x, y, z);
        }
        return new NoiseColumn(0, states);
    }

    public void m_213600_(List<String> list, RandomState state, BlockPos pos) {
        list.add("Trigon's Dominion / the black sea");
    }
}
