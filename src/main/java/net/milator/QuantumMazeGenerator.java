/*
 * Builds a maze layer between heights 63 and 88 in which every block is computed from its world
 * coordinates and the seed, so any column can be recomputed without stored state. `hash` mixes a
 * cell's coordinates with the seed, and its bits decide wall openings, wall and pillar heights and
 * the cyan or amber lighting. `block` is the single source for both the asynchronous chunk fill
 * and the column query, so the two always agree. After the fill, a per-chunk hash of the level
 * seed decides whether a container or a random door is placed. The carving, surface and spawn
 * steps do nothing.
 */
package net.milator;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Chunk generator for the Quantum Unfolding Chamber: a deterministic maze laid out on a grid of
 * 8x8 cells, derived only from the coordinates and the seed.
 */
public final class QuantumMazeGenerator extends ChunkGenerator {
  /**
   * The seed falls back to 79194621 when the field is absent, so data without a "seed" entry still
   * decodes.
   */
  public static final Codec<QuantumMazeGenerator> CODEC =
      RecordCodecBuilder.create(i -> i.group(
          BiomeSource.f_47888_.fieldOf("biome_source").forGetter(g -> g.f_62137_),
          Codec.LONG.fieldOf("seed")
              .orElse(79194621L).forGetter(g -> g.seed))
        .apply(i, QuantumMazeGenerator::new));
  /**
   * Drives `block`, `north` and `wasIron`; decoration hashes with the level's seed instead, so the
   * two need not match.
   */
  private final long seed;

  public QuantumMazeGenerator(BiomeSource source, long seed) {
    super(source);
    this.seed = seed;
  }

  @Override
  protected Codec<? extends ChunkGenerator> m_6909_() {
    return CODEC;
  }

  /**
   * The shifts and constants are the SplitMix64 finalizer. Each int is widened to long before it
   * is multiplied, so the coordinate terms cannot overflow as ints. Negative coordinates are valid
   * input.
   */
  public static long hash(int a, int b, long seed) {
    long x = seed + a * 341873128712L + b * 132897987541L;
    x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
    x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
    return x ^ (x >>> 31);
  }

  /**
   * `&&` binds tighter than `||`. When sx mod 8 is 7 the result is always true. When sz mod 8 is 0
   * (and sx mod 8 is not 7) the result is false. Otherwise the low hash bit decides. Example:
   * sx=3, sz=8 gives false.
   */
  boolean north(int sx, int sz) {
    return Math.floorMod(sx, 8) == 7 || Math.floorMod(sz, 8) != 0 && (hash(sx, sz, seed) & 1) == 0;
  }

  /**
   * `floorMod` and `floorDiv` keep negative coordinates consistent: x=-1 gives cell sx=-1 and
   * offset bx=7. Offsets 0 form the cell walls, 1..2 the pillar, and 3..5 the openings.
   */
  public BlockState block(int x, int y, int z) {
    int sx = Math.floorDiv(x, 8), sz = Math.floorDiv(z, 8);
    int bx = Math.floorMod(x, 8), bz = Math.floorMod(z, 8);
    long h = hash(sx, sz, seed);
    if (y == 63 || y == 88) return Blocks.f_50752_.m_49966_();
    if (y == 64) return (bx == 4 || bz == 4 ? QuantumContent.CONDUIT.get() : QuantumContent.FLOOR.get()).m_49966_();
    if (y == 87) return (bx == 0 || bz == 0 ? QuantumContent.CASING.get() : QuantumContent.CEILING.get()).m_49966_();
    if (y < 65 || y > 86) return Blocks.f_50016_.m_49966_();

    // Three-block openings in the cell walls on the z edge and on the x edge.
    boolean lane = (Math.floorMod(sz, 8) == 0 || Math.floorMod(sx, 8) == 0)
        || north(sx, sz) || (h & 15) == 3;
    // An opening in the bz==0 wall spans offsets 3..5. A lane exists on every eighth cell row or
    // column, where `north` holds, or for 1 in 16 cells where (h & 15) == 3.
    boolean walkable = bx >= 3 && bx <= 5 && lane;
    // An opening in the bx==0 wall depends on the western neighbour cell sx-1, via its `north`
    // result or its own (hash & 15) == 5.
    boolean above = bz >= 3 && bz <= 5
        && (Math.floorMod(sx, 8) == 0 || Math.floorMod(sz, 8) == 0
        || !north(sx - 1, sz) || (hash(sx - 1, sz, seed) & 15) == 5);
    // Walls along the cell edges, except where an opening is.
    if ((bz == 0 && !walkable || bx == 0 && !above) && y < 74 + (int)((h >>> 8) & 3)) {
      // Walls stop below 74 plus two hash bits, so their top block lies between 73 and 76. At y 65
      // the wall is casing. Above 66, offset 2 gets the cyan or amber strip. Otherwise every y
      // divisible by 4 uses `f_50734_`: for example, y=68 away from offset 2 gives `f_50734_`.
      Block fill;
      if (y == 65) fill = QuantumContent.CASING.get();
      else if (y > 66 && (bx == 2 || bz == 2)) fill = ((h & 4) == 0 ? QuantumContent.CYAN : QuantumContent.AMBER).get();
      else fill = y % 4 == 0 ? Blocks.f_50734_ : QuantumContent.CASING.get();
      return fill.m_49966_();
    }
    // The pillar covers offsets 1..2 and is never at offset 0, so it cannot overlap a wall. Its
    // top block lies between y 71 and 78, set by three hash bits.
    if (bx >= 1 && bx <= 2 && bz >= 1 && bz <= 2 && y < 72 + (int)((h >>> 12) & 7)) {
      // Corner pillar of the cell; its inner column is lit above y 66.
      return (bx == 2 && bz == 2 && y > 66
          ? (((h & 4) == 0) ? QuantumContent.CYAN : QuantumContent.AMBER).get()
          : QuantumContent.CASING.get()).m_49966_();
    }
    // Every remaining position between 65 and 86 is open space.
    return Blocks.f_50016_.m_49966_();
  }

  /**
   * Matches the ceiling edge lines at y 87, and every third y inside a pillar below its top,
   * except the lit inner column above 66. It uses the same height formula as `block` so the two
   * stay aligned. Example: y=69 in a pillar whose top is above 69 gives true.
   */
  boolean wasIron(int x, int y, int z) {
    int bx = Math.floorMod(x, 8), bz = Math.floorMod(z, 8);
    if (y == 87) return bx == 0 || bz == 0;
    if (y < 65 || y > 86 || bx < 1 || bx > 2 || bz < 1 || bz > 2) return false;
    long h = hash(Math.floorDiv(x, 8), Math.floorDiv(z, 8), seed);
    return y < 72 + (int)((h >>> 12) & 7) && y % 3 == 0
        && (bx != 2 || bz != 2 || y <= 66);
  }

  /**
   * Only y 63..88 is visited because `block` returns `f_50016_` everywhere else. A single mutable
   * position is reused for every write.
   */
  @Override public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender,
      RandomState state, StructureManager manager, ChunkAccess chunk) {
    return CompletableFuture.supplyAsync(() -> {
      var mutable = new BlockPos.MutableBlockPos();
      int minX = chunk.m_7697_().m_45604_(), minZ = chunk.m_7697_().m_45605_();
      for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 63; y <= 88; y++) {
        BlockState state0 = block(minX + x, y, minZ + z);
        // Air is skipped; the chunk starts out empty.
        if (!state0.m_60795_()) chunk.m_6978_(mutable.m_122178_(minX + x, y, minZ + z), state0, false);
      }
      return chunk;
    }, executor);
  }

  /**
   * Hashes the chunk coordinates with the level seed. (h & 7) == 0 (1 chunk in 8) places the
   * container; (h & 15) == 3 (1 in 16) places the door. These two cases never coincide, since 3
   * has its low bit set. Chunk-local offsets 6 and 12 map to cell offsets 6 and 4, which are never
   * wall or pillar, so both blocks land in open floor.
   */
  @Override public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    int minX = chunk.m_7697_().m_45604_(), minZ = chunk.m_7697_().m_45605_();
    long h = hash(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_, level.m_7328_());
    if ((h & 7) == 0) {
      BlockPos p = new BlockPos(minX + 6, 65, minZ + 6);
      level.m_7731_(p, Blocks.f_50087_.m_49966_(), 2);
      if (level.m_7702_(p) instanceof RandomizableContainerBlockEntity be)
        be.m_59626_(new ResourceLocation("sbs", "chests/quantum_supplies"), h);
    }
    if ((h & 15) == 3) {
      BlockPos p = new BlockPos(minX + 12, 65, minZ + 12);
      level.m_7731_(p, QuantumContent.DOOR.get().m_49966_(), 2);
      if (level.m_7702_(p) instanceof QuantumDoorEntity door) {
        // The destination is left to QuantumTravel, which picks one at random on first use.
        door.random = true; door.opened = 60; door.m_6596_();
      }
    }
  }

  @Override public void m_213679_(WorldGenRegion r, long s, RandomState st, BiomeManager b, StructureManager m, ChunkAccess c, GenerationStep.Carving step) {}
  @Override public void m_214194_(WorldGenRegion r, StructureManager s, RandomState st, ChunkAccess c) {}
  @Override public void m_6929_(WorldGenRegion level) {}
  @Override public int m_6331_() { return 128; }
  @Override public int m_6337_() { return 0; }
  @Override public int m_142062_() { return 0; }
  /**
   * One above the top layer at 88, for every column.
   */
  @Override public int m_214096_(int x, int z, Heightmap.Types t, LevelHeightAccessor l, RandomState st) { return 89; }
  /**
   * Built from `block`, so column queries report exactly what the fill places.
   */
  @Override public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor l, RandomState st) {
    BlockState[] col = new BlockState[128];
    for (int y = 0; y < 128; y++) col[y] = block(x, y, z);
    return new NoiseColumn(0, col);
  }
  /**
   * Shows the cell indices of the given position as the sector.
   */
  @Override public void m_213600_(List<String> out, RandomState st, BlockPos pos) {
    out.add("Quantum Unfolding Chamber / sector " + Math.floorDiv(pos.m_123341_(), 8) + ":" + Math.floorDiv(pos.m_123343_(), 8));
  }
}
