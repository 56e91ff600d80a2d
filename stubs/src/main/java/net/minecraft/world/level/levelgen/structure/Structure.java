// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.Structure): only what is called.
package net.minecraft.world.level.levelgen.structure;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobCategory;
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

    /** simpleCodec: a structure of the settings alone ("terrain_adaptation", optional, is not modelled). */
    public static <S extends Structure> Codec<S> m_226607_(Function<Structure.StructureSettings, S> factory) {
        return RecordCodecBuilder.create(i -> i.group(
                RegistryCodecs.m_206277_(Registries.f_256952_).fieldOf("biomes").forGetter(s -> s.f_226555_.f_226688_()),
                Codec.unboundedMap(named(MobCategory.values()), new Codec<StructureSpawnOverride>() {
                    @Override public String toString() { return "StructureSpawnOverride"; }
                }).fieldOf("spawn_overrides").forGetter(s -> s.f_226555_.f_226689_()),
                named(GenerationStep.Decoration.values()).fieldOf("step").forGetter(s -> s.f_226555_.f_226690_())
        ).apply(i, (biomes, spawns, step) -> factory.apply(new Structure.StructureSettings(biomes, spawns, step))));
    }

    /** An enum constant by its serialized (lower-case) name. */
    private static <E extends Enum<E>> Codec<E> named(E[] values) {
        return new Codec<>() {
            @Override public E decode(JsonElement json) {
                for (E value : values) if (value.name().toLowerCase(Locale.ROOT).equals(json.getAsString())) return value;
                throw new IllegalArgumentException("Unknown " + values[0].getDeclaringClass().getSimpleName() + ": " + json);
            }
            @Override public String toString() { return values[0].getDeclaringClass().getSimpleName(); }
        };
    }

    public abstract StructureType<?> m_213658_();
    protected abstract Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context);

    /** biomes: the biomes the structure may start in. */
    public HolderSet<Biome> m_226559_() { return f_226555_.f_226688_(); }

    /**
     * generate: a start of the pieces the type finds for the chunk, else INVALID_START. The start is kept only if the biome
     * source's noise biome at the start's position (its quart position, block >> 2) passes validBiome.
     */
    public StructureStart m_226596_(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomes, RandomState random, StructureTemplateManager templates,
                                    long seed, ChunkPos chunk, int references, LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
        // The context's random is seeded with the world seed XOR the packed chunk position,
        // whereas the game seeds a WorldgenRandom with setLargeFeatureSeed(seed, chunk x, chunk
        // z), so every draw from it, such as the start pool's element, differs from the game's.
        Structure.GenerationContext context = new Structure.GenerationContext(registries, generator, biomes, random, templates,
                RandomSource.m_216335_(seed ^ chunk.m_45588_()), seed, chunk, height, validBiome);
        Optional<Structure.GenerationStub> stub = m_214086_(context);
        if (stub.isEmpty()) return StructureStart.f_73561_;
        BlockPos at = stub.get().f_226675_();
        if (!validBiome.test(biomes.m_203407_(at.m_123341_() >> 2, at.m_123342_() >> 2, at.m_123343_() >> 2, random.m_224579_()))) return StructureStart.f_73561_;
        StructureStart start = new StructureStart(this, chunk, references, stub.get().pieces());
        return start.m_73603_() ? start : StructureStart.f_73561_;
    }

    public record StructureSettings(HolderSet<Biome> f_226688_, Map<MobCategory, StructureSpawnOverride> f_226689_, GenerationStep.Decoration f_226690_) {}

    /** A start's position and its pieces (in place of the game's pieces builder). */
    public record GenerationStub(BlockPos f_226675_, List<PoolElementStructurePiece> pieces) {}

    public record GenerationContext(RegistryAccess f_226621_, ChunkGenerator f_226622_, BiomeSource f_226623_, RandomState f_226624_,
                                    StructureTemplateManager f_226625_, RandomSource f_226626_, long f_226627_, ChunkPos f_226628_,
                                    LevelHeightAccessor f_226629_, Predicate<Holder<Biome>> f_226630_) {}
}
