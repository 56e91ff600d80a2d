// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement):
// minecraft:random_spread. The world is cut into cells of spacing x spacing chunks; each cell has one chunk, drawn from
// its first (spacing - separation) chunks on each axis by a random seeded from the world seed, the cell and the salt.
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final boolean triangular;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, boolean triangular, int salt) {
        this.spacing = spacing; this.separation = separation; this.triangular = triangular; this.salt = salt;
    }

    public int spacing() { return spacing; }

    @Override public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) {
        ChunkPos chunk = getPotentialStructureChunk(state.m_254887_(), x, z);
        return chunk.f_45578_ == x && chunk.f_45579_ == z;
    }

    /** The chunk the cell holding (x, z) picks. WorldgenRandom's large-feature seed with salt, on the legacy random (java.util.Random's). */
    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int cellX = Math.floorDiv(x, spacing), cellZ = Math.floorDiv(z, spacing);
        Random random = new Random((long) cellX * 341873128712L + (long) cellZ * 132897987541L + seed + (long) salt);
        int range = spacing - separation;
        int dx = triangular ? (random.nextInt(range) + random.nextInt(range)) / 2 : random.nextInt(range);
        int dz = triangular ? (random.nextInt(range) + random.nextInt(range)) / 2 : random.nextInt(range);
        return new ChunkPos(cellX * spacing + dx, cellZ * spacing + dz);
    }
}
