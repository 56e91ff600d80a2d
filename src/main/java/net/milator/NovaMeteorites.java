/*
 * Chooses and places one guaranteed meteorite structure per world. After server start it either
 * reloads a saved site or begins a tick-driven search: it draws seeded candidate chunks 2000 to
 * 18000 blocks from a recorded spawn and checks the surrounding 3x3 chunks asynchronously.
 * Progress and the chosen site persist in level saved data. The site is published in SITES, keyed
 * by the generator's structure state, and generate() places the structure when that exact chunk is
 * generated. The static search fields are shared by start, tick and stop.
 */
package net.milator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.visitors.CollectToTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sbs")
public final class NovaMeteorites {
    public record Site(ChunkPos chunk, int y) {
        public BlockPos position() {
            return new BlockPos(this.chunk.m_151390_(), this.y, this.chunk.m_151393_());
        }
    }

    public static final ResourceLocation ID = new ResourceLocation("sbs", "nova_meteorite");
    /**
     * The map is keyed by structure state because generate() receives only that state. A
     * ConcurrentHashMap lets generate() read while start() or tick() write.
     */
    static final Map<ChunkGeneratorStructureState, Site> SITES = new ConcurrentHashMap<>();
    static CompletableFuture<Boolean> scan;
    static ChunkPos candidate;
    static ServerLevel selecting;
    static int attempts;
    static long retryAt;

    public static final class Record extends SavedData {
        BlockPos spawn;
        Site site;
        /**
         * Holds the next candidate ordinal. It is saved so a restart resumes the search instead of
         * repeating earlier candidates.
         */
        int next;

        static Record load(CompoundTag tag) {
            Record data = new Record();
            if (tag.m_128441_("spawn")) {
                data.spawn = BlockPos.m_122022_(tag.m_128454_("spawn"));
            }
            data.next = tag.m_128451_("next");
            if (tag.m_128441_("chunk")) {
                data.site = new Site(new ChunkPos(tag.m_128454_("chunk")), tag.m_128451_("y"));
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            if (this.spawn != null) {
                tag.m_128356_("spawn", this.spawn.m_121878_());
            }
            if (this.site != null) {
                tag.m_128356_("chunk", this.site.chunk.m_45588_());
                tag.m_128405_("y", this.site.y);
            }
            tag.m_128405_("next", this.next);
            return tag;
        }
    }

    static Record record(ServerLevel level) {
        return level.m_8895_().m_164861_(Record::load, Record::new, "sbs_nova_meteorite");
    }

    static ChunkPos candidate(long worldSeed, BlockPos spawn, int ordinal) {
        // The ordinal is multiplied by a large odd constant and mixed into the world seed, so each
        // ordinal gives a different but repeatable pair of draws for the same world.
        Random random = new Random(worldSeed ^ 0x47750E9L ^ (long) ordinal * -7046029254386353131L);
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Example: draws 0.25 and 0.5 give angle π/2 and distance 10000, placing the point about
        // 10000 blocks along +z from spawn with almost no x offset.
        double distance = 2000.0 + random.nextDouble() * 16000.0;
        return new ChunkPos(BlockPos.m_274561_(spawn.m_123341_() + Math.cos(angle) * distance, 0.0, spawn.m_123343_() + Math.sin(angle) * distance));
    }

    public static Site site(ServerLevel level) {
        // Only the level whose key equals Level.f_46428_ can have a site; every other level gets
        // null.
        return level.m_46472_() == Level.f_46428_ ? SITES.get(level.m_7726_().m_255415_()) : null;
    }

    @SubscribeEvent
    public static void start(ServerStartedEvent event) {
        ServerLevel level = event.getServer().m_129783_();
        if (!event.getServer().m_129910_().m_246337_().m_247749_()) return;
        Record data = record(level);
        if (data.site != null) {
            SITES.put(level.m_7726_().m_255415_(), data.site);
        } else if (data.spawn != null) {
            selecting = level;
            attempts = data.next;
            retryAt = 0;
        } else {
            data.spawn = level.m_220360_().m_7949_();
            data.m_77762_();
            selecting = level;
            attempts = data.next;
            retryAt = 0;
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        SITES.clear();
        scan = null;
        candidate = null;
        selecting = null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // selecting becomes null once a site is found or the server stops, which ends these
        // per-tick passes.
        if (event.phase != TickEvent.Phase.END || selecting == null) return;
        ServerLevel level = selecting;
        if (level.m_46467_() < retryAt) return;
        Record data = record(level);
        if (scan != null) {
            if (!scan.isDone()) return;
            boolean clear;
            try {
                clear = scan.join();
            } catch (RuntimeException exception) {
                clear = false;
                System.err.println("Skipz meteorite: cannot inspect candidate chunk; retrying in 30 seconds.");
                // The delay is 20 * 30 = 600 units past now. After it, the next pass draws a new
                // ordinal rather than rechecking this candidate.
                retryAt = level.m_46467_() + 20 * 30;
            }
            scan = null;
            if (level.m_46467_() < retryAt) return;
            if (clear) {
                int height = level.m_7726_().m_8481_().m_223221_(candidate.m_151390_(), candidate.m_151393_(), Heightmap.Types.WORLD_SURFACE_WG, level, level.m_7726_().m_214994_());
                // Surface height is clamped to 8 inside the level limits. With limits -64 and 320,
                // a height of 316 becomes 312 and -70 becomes -56.
                data.site = new Site(candidate, Math.max(level.m_141937_() + 8, Math.min(level.m_151558_() - 8, height)));
                data.m_77762_();
                SITES.put(level.m_7726_().m_255415_(), data.site);
                selecting = null;
                System.out.println("SKIPZ_METEORITE_SITE: " + data.site.position());
                return;
            }
        }
        // After 64 draws the search slows to one candidate per 20 units, though this tick still
        // tries one.
        if (attempts > 64) retryAt = level.m_46467_() + 20;
        // attempts is advanced and saved before the checks, so a candidate rejected below is never
        // drawn again.
        candidate = candidate(level.m_7328_(), data.spawn, attempts++);
        data.next = attempts;
        data.m_77762_();
        // Both corners, 32 before and 48 after the candidate's m_45615_ point, must pass m_61937_;
        // otherwise the next tick draws another candidate.
        if (!level.m_6857_().m_61937_(candidate.m_45615_().m_7918_(-32, 0, -32)) ||
                !level.m_6857_().m_61937_(candidate.m_45615_().m_7918_(48, 0, 48))) return;
        // The candidate is accepted only if none of the surrounding 3x3 chunks is loaded or already saved.
        List<CompletableFuture<Boolean>> checks = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            ChunkPos chunk = new ChunkPos(candidate.f_45578_ + dx, candidate.f_45579_ + dz);
            if (level.m_7726_().m_5563_(chunk.f_45578_, chunk.f_45579_)) {
                checks.add(CompletableFuture.completedFuture(false));
            } else {
                CollectToTag collector = new CollectToTag();
                checks.add(level.m_7726_().m_196555_().m_196358_(chunk, collector).thenApply(ignored -> collector.m_197713_() == null));
            }
        }
        // The combined result is true only when all nine checks are true, and tick() picks it up
        // on a later tick.
        scan = CompletableFuture.allOf(checks.toArray(CompletableFuture[]::new)).thenApply(ignored -> checks.stream().allMatch(CompletableFuture::join));
    }

    public static void generate(RegistryAccess access, ChunkGenerator generator, ChunkGeneratorStructureState state, ChunkAccess chunk, StructureTemplateManager templates) {
        Site site = SITES.get(state);
        // Only the chunk equal to the saved site chunk gets the structure.
        if (site == null || !chunk.m_7697_().equals(site.chunk)) return;
        Structure structure = access.m_175515_(Registries.f_256944_).m_7745_(ID);
        if (structure == null) return;
        StructureStart start = structure.m_226596_(access, generator, generator.m_62218_(), state.m_255046_(), templates, state.m_254887_(), chunk.m_7697_(), 0, chunk, biome -> true);
        // A missing registry entry just skips, but a start failing m_73603_() throws, so the site
        // chunk cannot be generated without its meteorite.
        if (!start.m_73603_()) throw new IllegalStateException("Guaranteed Nova meteorite template could not generate");
        chunk.m_213792_(structure, start);
    }

    public static boolean onlyMeteorite(HolderSet<Structure> structures) {
        // The result is true only for a set of exactly one structure keyed sbs:nova_meteorite or
        // sideways:nova_meteorite; an empty key gives false.
        return structures.m_203632_() == 1 && structures.m_203662_(0).m_203543_().map(key ->
                key.m_135782_().equals(ID) || key.m_135782_().equals(new ResourceLocation("sideways", "nova_meteorite"))).orElse(false);
    }
}
