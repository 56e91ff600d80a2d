// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.BlockGetter): only what is called.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable BlockEntity m_7702_(BlockPos pos);
    BlockState m_8055_(BlockPos pos);
    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** Walks the blocks the segment passes through, in order, and returns the first shape face it hits. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_(), to = context.m_45693_();
        Vec3 delta = to.m_82546_(from);
        // A segment shorter than 1e-7 misses at its end facing up without reading any block; the
        // game short-cuts only a start equal to its end, and faces that miss toward the start.
        if (delta.m_82556_() < 1.0E-14D) {
            return BlockHitResult.m_82426_(to, Direction.UP, BlockPos.m_274446_(to));
        }
        int x = Mth.m_14107_(from.f_82479_), y = Mth.m_14107_(from.f_82480_), z = Mth.m_14107_(from.f_82481_);
        int stepX = (int) Math.signum(delta.f_82479_), stepY = (int) Math.signum(delta.f_82480_), stepZ = (int) Math.signum(delta.f_82481_);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : stepX / delta.f_82479_;
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : stepY / delta.f_82480_;
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / delta.f_82481_;
        double tMaxX = tDeltaX * (stepX > 0 ? 1.0D - Mth.m_14185_(from.f_82479_) : Mth.m_14185_(from.f_82479_));
        double tMaxY = tDeltaY * (stepY > 0 ? 1.0D - Mth.m_14185_(from.f_82480_) : Mth.m_14185_(from.f_82480_));
        double tMaxZ = tDeltaZ * (stepZ > 0 ? 1.0D - Mth.m_14185_(from.f_82481_) : Mth.m_14185_(from.f_82481_));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (true) {
            pos.m_122178_(x, y, z);
            BlockHitResult hit = clipBlock(context, pos.m_7949_(), from, to);
            if (hit != null) return hit;
            if (tMaxX > 1.0D && tMaxY > 1.0D && tMaxZ > 1.0D) break;
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) { x += stepX; tMaxX += tDeltaX; } else { z += stepZ; tMaxZ += tDeltaZ; }
            } else if (tMaxY < tMaxZ) { y += stepY; tMaxY += tDeltaY; } else { z += stepZ; tMaxZ += tDeltaZ; }
        }
        return BlockHitResult.m_82426_(to, Direction.m_122366_(delta.f_82479_, delta.f_82480_, delta.f_82481_).m_122424_(), BlockPos.m_274446_(to));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        // Clips the context's block shape alone; the game also lets the block's interaction shape
        // override this hit.
        BlockHitResult block = state.m_60795_() ? null : context.m_45694_(state, this, pos).m_83220_(from, to, pos);
        FluidState fluid = m_6425_(pos);
        BlockHitResult liquid = fluid.m_76178_() ? null : context.m_45698_(fluid, this, pos).m_83220_(from, to, pos);
        if (block == null) return liquid;
        if (liquid == null) return block;
        return from.m_82557_(block.m_82450_()) <= from.m_82557_(liquid.m_82450_()) ? block : liquid;
    }
}
