/*
 * Builds a repeating structure in 64-block cells from block(x, y, z), which depends only on
 * coordinates and decides every position. The fill loop places its results for y 63 to 89, and the
 * column and debug hooks reuse the same function and cell arithmetic. The remaining overridden
 * generation hooks have empty bodies, so chunk contents come only from block.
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
import net.minecraft.world.level.WorldGenLevel;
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

public final class MirrorRealmGenerator extends ChunkGenerator {
    /**
     * Only the biome source is serialized, under the biome_source field, and the constructor needs
     * nothing more to rebuild the generator.
     */
    public static final Codec<MirrorRealmGenerator> CODEC = RecordCodecBuilder.create(instance -> instance.group(BiomeSource.f_47888_.fieldOf("biome_source")
            .forGetter(generator -> generator.f_62137_)).apply(instance, MirrorRealmGenerator::new));

    public MirrorRealmGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override protected Codec<? extends ChunkGenerator> m_6909_() { return CODEC; }

    // Offset within the repeating 64-block reflection cell, centred on zero.
    public static int local(int coordinate) { return Math.floorMod(coordinate - 8 + 32, 64) - 32; }

    public BlockState block(int x, int y, int z) {
        var relativeX = local(x);
        var relativeZ = local(z);
        var distanceX = Math.abs(relativeX);
        var distanceZ = Math.abs(relativeZ);
        // Layer plan: y 63 and 89 are caps of f_50752_, y 64 is the patterned floor, and y 88 is
        // the ceiling. Walls, pillars and fixtures sit between, and everything else gets f_50016_,
        // the same block as the final fallback.
        if (y == 63 || y == 89) return Blocks.f_50752_.m_49966_();
        if (y == 64) {
            // Glass lines run where either cell offset is a multiple of 8. Between them is a
            // checkerboard of 2x2 squares taken from absolute coordinates, where + binds before &.
            // For example, x=3, z=0 gives 1+0=1, which is odd, so STONE, while x=0, z=0 gives
            // TILE.
            boolean lattice = distanceX % 8 == 0 || distanceZ % 8 == 0;
            return (lattice ? MirrorRealmContent.GLASS.get() : (Math.floorDiv(x, 2) + Math.floorDiv(z, 2) & 1) == 0 ? MirrorRealmContent.TILE.get() : MirrorRealmContent.STONE.get()).m_49966_();
        }
        if (y < 65 || y > 88) return Blocks.f_50016_.m_49966_();
        // On the ceiling, a LAMP goes where both offsets are multiples of 8, GLASS where either
        // one is a multiple of 4, and STONE otherwise.
        if (y == 88) return (distanceX % 8 == 0 && distanceZ % 8 == 0 ? MirrorRealmContent.LAMP : distanceX % 4 == 0 || distanceZ % 4 == 0 ? MirrorRealmContent.GLASS : MirrorRealmContent.STONE).get().m_49966_();
        // Each cell has four 2x2 pillars at offsets 9 to 10 on both axes, rising to y 85. Heights
        // 66, 72, 78 and 84 are LAMP, 69, 75 and 81 are GLASS, and the rest are STONE.
        if (distanceX >= 9 && distanceX <= 10 && distanceZ >= 9 && distanceZ <= 10 && y <= 85)
            return (y % 6 == 0 ? MirrorRealmContent.LAMP : y % 3 == 0 ? MirrorRealmContent.GLASS : MirrorRealmContent.STONE).get().m_49966_();
        // room marks the square ring at offset 12. Below y 83 the ring leaves a 5-wide opening on
        // each side, wherever the other offset is 2 or less, and its wall is STONE at 65, 70, 75
        // and 80 with GLASS between.
        boolean room = (distanceX == 12 && distanceZ <= 12) || (distanceZ == 12 && distanceX <= 12);
        if (room && !((distanceX == 12 && distanceZ <= 2) || (distanceZ == 12 && distanceX <= 2)) && y < 83)
            return (y == 65 || y % 5 == 0 ? MirrorRealmContent.STONE : MirrorRealmContent.GLASS).get().m_49966_();
        // From y 83 to 86 the whole ring is filled, openings included, with a LAMP band at 85.
        if (room && y >= 83 && y <= 86)
            return (y == 85 ? MirrorRealmContent.LAMP : MirrorRealmContent.STONE).get().m_49966_();
        // Inside the ring, glass lines at offsets 8, 7 and 6 for y 85, 86 and 87 step inward as
        // they rise. Ceiling height 88 has already returned above, so it is not affected.
        if (y >= 85 && distanceX <= 12 && distanceZ <= 12 && (distanceX == 8 - (y - 85) || distanceZ == 8 - (y - 85))) return MirrorRealmContent.GLASS.get().m_49966_();
        // Fixtures appear only at relativeZ 8 and -10. A 3-wide stone block rises to y 67, flanked
        // at offset 2 by glass up to 68 and topped with a LAMP at 69.
        if (distanceX <= 1 && (relativeZ == 8 || relativeZ == -10) && y <= 67) return MirrorRealmContent.STONE.get().m_49966_();
        if (distanceX == 2 && (relativeZ == 8 || relativeZ == -10) && y <= 69) return (y == 69 ? MirrorRealmContent.LAMP : MirrorRealmContent.GLASS).get().m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState noise, StructureManager structures, ChunkAccess chunk) {
        return CompletableFuture.supplyAsync(() -> {
            var position = new BlockPos.MutableBlockPos();
            var originX = chunk.m_7697_().m_45604_();
            var originZ = chunk.m_7697_().m_45605_();
            // Only y 63 to 89 is visited because block returns f_50016_ outside that band. Results
            // where m_60795_ is true are skipped, and the one mutable position is reused for every
            // placement.
            for (var x = 0; x < 16; x++)
                for (var z = 0; z < 16; z++)
                    for (var y = 63; y <= 89; y++) {
                        var state = block(originX + x, y, originZ + z);
                        if (!state.m_60795_()) chunk.m_6978_(position.m_122178_(originX + x, y, originZ + z), state, false);
                    }
            return chunk;
        }, executor);
    }

    @Override public void m_213679_(WorldGenRegion region, long seed, RandomState noise, BiomeManager biomes, StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {}
    @Override public void m_214194_(WorldGenRegion region, StructureManager structures, RandomState noise, ChunkAccess chunk) {}
    @Override public void m_6929_(WorldGenRegion region) {}
    @Override public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {}
    @Override public int m_6331_() { return 128; }
    @Override public int m_6337_() { return 0; }
    @Override public int m_142062_() { return 0; }
    /**
     * Every column reports 90, one above the top cap at 89, whatever the heightmap type.
     */
    @Override public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState noise) { return 90; }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState noise) {
        // The column spans y 0 to 127 from base 0, the same 128 that m_6331_ returns. It is filled
        // by block, so it matches the chunks the fill loop produces.
        var blocks = new BlockState[128];
        for (var y = 0; y < 128; y++) blocks[y] = block(x, y, z);
        return new NoiseColumn(0, blocks);
    }

    @Override public void m_213600_(List<String> lines, RandomState noise, BlockPos position) {
        // Uses the same shift as local, so the reflection index steps exactly where local wraps.
        // x=39 gives floorDiv(63, 64)=0 with local 31, and x=40 gives 1 with local -32.
        lines.add("The Looking Glass / reflection " + Math.floorDiv(position.m_123341_() - 8 + 32, 64)
                + ":" + Math.floorDiv(position.m_123343_() - 8 + 32, 64));
    }
}
