// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece): a pool
// element's template at a position (its minimum corner), unrotated.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class PoolElementStructurePiece {
    private final StructureTemplate template;
    private BlockPos position;

    public PoolElementStructurePiece(StructureTemplate template, BlockPos position) { this.template = template; this.position = position; }

    public BlockPos getPosition() { return position; }
    /** A single element's ground level is its template's bottom layer, one above the piece's bottom. */
    public int getGroundLevelDelta() { return 1; }
    /** The middle of the piece's bounding box (position to position + size - 1), at its bottom. */
    public BlockPos center() {
        int x = position.m_123341_(), z = position.m_123343_();
        return new BlockPos((x + x + template.getSize().m_123341_() - 1) / 2, position.m_123342_(), (z + z + template.getSize().m_123343_() - 1) / 2);
    }
    public void move(int dx, int dy, int dz) { position = position.m_7918_(dx, dy, dz); }

    public void place(WorldGenLevel level) { template.placeInWorld(level, position); }
}
