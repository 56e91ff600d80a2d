// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.StructureStart): only what sbs calls.
package net.minecraft.world.level.levelgen.structure;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public final class StructureStart {
    /** INVALID_START */
    public static final StructureStart f_73561_ = new StructureStart(null, new ChunkPos(0, 0), 0, null);

    @Nullable private final Structure structure;
    private final ChunkPos chunkPos;
    private final int references;
    @Nullable private final BlockPos origin;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, @Nullable BlockPos origin) {
        this.structure = structure; this.chunkPos = chunkPos; this.references = references; this.origin = origin;
    }

    public boolean m_73603_() { return origin != null; }
}
