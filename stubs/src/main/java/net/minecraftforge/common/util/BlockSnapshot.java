// Stand-in for Forge 47 (net.minecraftforge.common.util.BlockSnapshot): only what is called.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replacedBlock;

    private BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.m_7949_();
        this.replacedBlock = state;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        // Captures only the block state, while Forge's snapshot also records the block entity's
        // data and the update flags, which default to 3.
        return new BlockSnapshot(dim, level, pos, level.m_8055_(pos));
    }

    public ResourceKey<Level> getDimension() { return dim; }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getReplacedBlock() { return replacedBlock; }

    public BlockState getCurrentBlock() { return level.m_8055_(pos); }
}
