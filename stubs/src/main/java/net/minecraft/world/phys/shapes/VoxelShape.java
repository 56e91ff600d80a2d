// Stand-in for Minecraft 1.20.1 (net.minecraft.world.phys.shapes.VoxelShape): only what is called.
package net.minecraft.world.phys.shapes;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.AABB;

/** A shape as a list of boxes in block-local coordinates (0..1). */
public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); }
    public List<AABB> m_83299_() { return boxes; }
    /** The nearest face of any of the boxes (placed at pos) that the segment from→to enters, or null. */
    @Nullable public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 delta = to.m_82546_(from);
        if (delta.m_82556_() < 1.0E-7D) return null;
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB local : boxes) {
            AABB box = local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            if (box.m_82390_(from)) {
                return new BlockHitResult(from, Direction.m_122366_(delta.f_82479_, delta.f_82480_, delta.f_82481_).m_122424_(), pos, true);
            }
            var hit = box.m_82371_(from, to);
            if (hit.isEmpty()) continue;
            double d = hit.get().m_82557_(from);
            // As the game's clip, a face the segment only reaches at its very end is not hit.
            if (d >= delta.m_82556_() * (1.0D - 1.0E-9D)) continue;
            if (d < bestDist) { bestDist = d; best = new BlockHitResult(hit.get(), face(box, hit.get(), delta), pos, false); }
        }
        return best;
    }

    private static Direction face(AABB box, Vec3 p, Vec3 delta) {
        double eps = 1.0E-7D;
        if (delta.f_82479_ > 0 && Math.abs(p.f_82479_ - box.f_82288_) < eps) return Direction.WEST;
        if (delta.f_82479_ < 0 && Math.abs(p.f_82479_ - box.f_82291_) < eps) return Direction.EAST;
        if (delta.f_82480_ > 0 && Math.abs(p.f_82480_ - box.f_82289_) < eps) return Direction.DOWN;
        if (delta.f_82480_ < 0 && Math.abs(p.f_82480_ - box.f_82292_) < eps) return Direction.UP;
        if (delta.f_82481_ > 0 && Math.abs(p.f_82481_ - box.f_82290_) < eps) return Direction.NORTH;
        if (delta.f_82481_ < 0 && Math.abs(p.f_82481_ - box.f_82293_) < eps) return Direction.SOUTH;
        return Direction.m_122366_(delta.f_82479_, delta.f_82480_, delta.f_82481_).m_122424_();
    }

    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.m_82367_(o);
        return b;
    }
}
