// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.ChunkAccess): only what is called.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos f_187604_;
    private final Map<Structure, StructureStart> structureStarts;

    protected ChunkAccess(ChunkPos pos) { this(pos, new HashMap<>()); }
    /** A chunk that keeps its structure starts in the given map. */
    protected ChunkAccess(ChunkPos pos, Map<Structure, StructureStart> structureStarts) { this.f_187604_ = pos; this.structureStarts = structureStarts; }

    public ChunkPos m_7697_() { return f_187604_; }
    @Nullable public abstract BlockState m_6978_(BlockPos pos, BlockState state, boolean moved);

    /**
     * Puts the start into the map passed at construction, which for a level chunk is its level's;
     * the game's chunk also marks itself unsaved.
     */
    public void m_213792_(Structure structure, StructureStart start) { structureStarts.put(structure, start); }
    public Map<Structure, StructureStart> getAllStarts() { return Collections.unmodifiableMap(structureStarts); }
}
