// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.chunk.LevelChunk): only what is called.
// A 16-wide column view onto its level's block storage and the structure starts the level keeps for it.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    final Level f_62776_;

    public LevelChunk(Level level, ChunkPos pos) { super(pos, level.structureStarts(pos)); this.f_62776_ = level; }

    @Override public BlockState m_8055_(BlockPos pos) { return f_62776_.m_8055_(pos); }
    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { return f_62776_.m_7702_(pos); }
    @Override @Nullable public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        BlockState old = f_62776_.m_8055_(pos);
        return f_62776_.m_7731_(pos, state, 3) ? old : null;
    }
    /** The block entities of this chunk's column, by position. */
    public Map<BlockPos, BlockEntity> m_62954_() {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : f_62776_.blockEntities()) {
            BlockPos p = be.m_58899_();
            if (p.m_123341_() >> 4 == f_187604_.f_45578_ && p.m_123343_() >> 4 == f_187604_.f_45579_) out.put(p, be);
        }
        return out;
    }
    @Override public int m_141928_() { return f_62776_.m_141928_(); }
    @Override public int m_141937_() { return f_62776_.m_141937_(); }
}
