// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.StructureStart): only what is called.
// A start is valid when it has pieces; the stand-in places them all at once, when the start's chunk generates.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;

public final class StructureStart {
    /** INVALID_START */
    public static final StructureStart f_73561_ = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());

    @Nullable private final Structure structure;
    private final ChunkPos chunkPos;
    private final int references;
    private final List<PoolElementStructurePiece> pieces;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, List<PoolElementStructurePiece> pieces) {
        this.structure = structure; this.chunkPos = chunkPos; this.references = references; this.pieces = pieces;
    }

    public boolean m_73603_() { return !pieces.isEmpty(); }
    public ChunkPos getChunkPos() { return chunkPos; }
    public List<PoolElementStructurePiece> getPieces() { return pieces; }

    /** placeInChunk, for every chunk the pieces reach. */
    public void placeInWorld(WorldGenLevel level) { for (PoolElementStructurePiece piece : pieces) piece.place(level); }
}
