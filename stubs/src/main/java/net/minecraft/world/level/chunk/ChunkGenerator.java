// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.ChunkGenerator): only what is called.
// A level runs its generator on each chunk it loads (see ServerLevel); structures start here and are located here, and
// features are placed here.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    private static final ResourceKey<Registry<StructureSet>> STRUCTURE_SETS = ResourceKey.m_135788_(new ResourceLocation("worldgen/structure_set"));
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

    /**
     * applyBiomeDecoration: step by step, each placed feature the chunk's biome has (its source's at the chunk's corner: the
     * stand-in's sources are fixed) is placed from the chunk's corner at the level's bottom, with a random seeded as
     * WorldgenRandom's setDecorationSeed (from the world seed and the corner) and setFeatureSeed (with the feature's index
     * and the step) seed it. Structure pieces are placed when their start is made (see ServerLevel).
     */
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        ChunkPos pos = chunk.m_7697_();
        BlockPos origin = new BlockPos(pos.m_45604_(), level.m_141937_(), pos.m_45605_());
        RandomSource random = RandomSource.m_216335_(level.m_7328_());
        long decorationSeed = (long) origin.m_123341_() * (random.m_188505_() | 1L) + (long) origin.m_123343_() * (random.m_188505_() | 1L) ^ level.m_7328_();
        Holder<Biome> biome = f_62137_.m_203407_(pos.m_45604_() >> 2, origin.m_123342_() >> 2, pos.m_45605_() >> 2, new Climate.Sampler());
        List<List<Holder<PlacedFeature>>> steps = biome.m_203334_().m_47536_().features();
        for (int step = 0; step < steps.size(); step++) {
            List<Holder<PlacedFeature>> features = steps.get(step);
            for (int index = 0; index < features.size(); index++)
                features.get(index).m_203334_().placeWithBiomeCheck(level, this, RandomSource.m_216335_(decorationSeed + index + 10000L * step), origin);
        }
    }

    /**
     * createStructures: each structure set whose placement picks the chunk asks its structures, in order, for a start
     * there (the game draws among several by weight; the sets here have one each); a valid start is kept on the chunk.
     * The structure's start must stand in one of its "biomes".
     */
    public void m_255037_(RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager structures, ChunkAccess chunk, StructureTemplateManager templates) {
        ChunkPos pos = chunk.m_7697_();
        for (StructureSet set : registries.m_175515_(STRUCTURE_SETS)) {
            if (!set.placement().isStructureChunk(state, pos.f_45578_, pos.f_45579_)) continue;
            for (StructureSet.StructureSelectionEntry entry : set.structures()) {
                Structure structure = entry.structure().m_203334_();
                StructureStart start = structure.m_226596_(registries, this, f_62137_, state.m_255046_(), templates, state.m_254887_(), pos, 0, chunk, structure.m_226559_()::m_203333_);
                if (start.m_73603_()) {
                    chunk.m_213792_(structure, start);
                    break;
                }
            }
        }
    }

    /**
     * findNearestMapStructure: for the random-spread placements of the sets holding the structures, ring by ring of cells
     * around the center's chunk (rings 0 to radius), the chunk each cell on the ring picks. A start there counts: the one a
     * loaded chunk keeps, else the one the structure would make there (in one of its biomes). The first ring with any gives the nearest of them,
     * at its placement's locate position. Already-referenced starts (skipKnown, for maps) are not stood in.
     */
    @Nullable public Pair<BlockPos, Holder<Structure>> m_223037_(ServerLevel level, HolderSet<Structure> structures, BlockPos center, int radius, boolean skipKnown) {
        Map<RandomSpreadStructurePlacement, Set<Holder<Structure>>> placements = new LinkedHashMap<>();
        for (StructureSet set : level.m_9598_().m_175515_(STRUCTURE_SETS))
            for (StructureSet.StructureSelectionEntry entry : set.structures())
                if (set.placement() instanceof RandomSpreadStructurePlacement spread && structures.m_203614_().anyMatch(wanted -> wanted.m_203334_() == entry.structure().m_203334_()))
                    placements.computeIfAbsent(spread, key -> new LinkedHashSet<>()).add(entry.structure());
        for (int ring = 0; ring <= radius && !placements.isEmpty(); ring++) {
            Pair<BlockPos, Holder<Structure>> nearest = null;
            for (var placement : placements.entrySet()) {
                Pair<BlockPos, Holder<Structure>> found = nearestOnRing(level, placement.getKey(), placement.getValue(), center.m_123341_() >> 4, center.m_123343_() >> 4, ring);
                if (found != null && (nearest == null || center.m_123331_(found.getFirst()) < center.m_123331_(nearest.getFirst()))) nearest = found;
            }
            if (nearest != null) return nearest;
        }
        return null;
    }

    /** getNearestGeneratedStructure: the first cell on the ring whose chunk has a start of one of the structures. */
    @Nullable private Pair<BlockPos, Holder<Structure>> nearestOnRing(ServerLevel level, RandomSpreadStructurePlacement placement, Set<Holder<Structure>> structures, int x, int z, int ring) {
        ChunkGeneratorStructureState state = level.m_7726_().m_255415_();
        for (int dx = -ring; dx <= ring; dx++) {
            for (int dz = -ring; dz <= ring; dz++) {
                if (dx != -ring && dx != ring && dz != -ring && dz != ring) continue;
                ChunkPos chunk = placement.getPotentialStructureChunk(state.m_254887_(), x + placement.spacing() * dx, z + placement.spacing() * dz);
                for (Holder<Structure> structure : structures) {
                    StructureStart start = level.m_7726_().m_5563_(chunk.f_45578_, chunk.f_45579_)
                            ? level.m_6325_(chunk.f_45578_, chunk.f_45579_).getAllStarts().get(structure.m_203334_())
                            : structure.m_203334_().m_226596_(level.m_9598_(), this, f_62137_, state.m_255046_(), level.m_7654_().getStructureManager(),
                                    state.m_254887_(), chunk, 0, level, structure.m_203334_().m_226559_()::m_203333_);
                    if (start != null && start.m_73603_()) return Pair.of(placement.getLocatePos(chunk), structure);
                }
            }
        }
        return null;
    }
    public int m_223221_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return m_214096_(x, z, type, level, random); }
}
