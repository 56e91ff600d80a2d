// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.navigation.PathNavigation): only what is called.
// Paths are straight lines of block positions from the mob to the target; there is no search.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob f_26494_;      // mob
    protected final Level f_26495_;    // level
    protected Path f_26496_;           // path
    protected double f_26497_;         // speedModifier
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public void m_26529_(double speed) { this.f_26497_ = speed; }
    public void m_7008_(boolean canFloat) { this.canFloat = canFloat; }

    public boolean m_26571_() { return f_26496_ == null || f_26496_.m_77392_(); }
    public void m_26573_() { f_26496_ = null; }

    public Path m_7864_(BlockPos pos, int accuracy) {
        return m_148222_(Set.of(pos), 8, false, accuracy, (float) f_26494_.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_));
    }

    /**
     * Unlike vanilla, only the first target counts and accuracy is ignored.
     */
    protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        if (targets.isEmpty()) return null;
        BlockPos target = targets.iterator().next();
        if (offsetUpward) target = target.m_7494_();
        BlockPos from = f_26494_.m_20183_();
        double dx = target.m_123341_() - from.m_123341_(), dy = target.m_123342_() - from.m_123342_(), dz = target.m_123343_() - from.m_123343_();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist > followRange + regionOffset) return null;
        int steps = Math.max(1, (int) Math.ceil(dist));
        List<BlockPos> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            BlockPos node = new BlockPos((int) Math.floor(from.m_123341_() + dx * i / steps), (int) Math.floor(from.m_123342_() + dy * i / steps), (int) Math.floor(from.m_123343_() + dz * i / steps));
            if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).equals(node)) nodes.add(node);
        }
        // Always flagged as reached, unlike vanilla.
        return new Path(nodes, target, true);
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_7864_(BlockPos.m_274561_(x, y, z), 1), speed);
    }

    public boolean m_26536_(Path path, double speed) {
        if (path == null) { f_26496_ = null; return false; }
        // Vanilla returns false for an empty or finished path; this accepts any non-null one.
        f_26496_ = path;
        f_26497_ = speed;
        return true;
    }

    public void m_7638_() {
        if (m_26571_()) return;
        Vec3 next = f_26496_.m_77380_(f_26494_);
        Vec3 at = f_26494_.m_20182_();
        double hx = next.f_82479_ - at.f_82479_, hz = next.f_82481_ - at.f_82481_;
        // Vanilla derives this waypoint radius from the mob's width and also detects a stuck mob;
        // neither happens here.
        if (hx * hx + hz * hz < 0.5 && Math.abs(next.f_82480_ - at.f_82480_) < 1.0) {
            f_26496_.m_77374_();
            if (m_26571_()) return;
            next = f_26496_.m_77380_(f_26494_);
        }
        f_26494_.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, f_26497_);
    }
}
