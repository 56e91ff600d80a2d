// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.placement.StructurePlacement): which chunks
// a structure set may start in (frequency reduction and exclusion zones are not stood in).
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    public abstract boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z);

    /** The position /locate names for a start in the chunk: its middle block at y 0. */
    public BlockPos getLocatePos(ChunkPos chunk) { return new BlockPos(chunk.m_151390_(), 0, chunk.m_151393_()); }
}
