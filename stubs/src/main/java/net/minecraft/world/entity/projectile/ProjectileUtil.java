// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.projectile.ProjectileUtil): only what is called.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() { }

    /** The nearest entity (other than {@code shooter}) in {@code box} whose inflated box the segment from..to crosses. */
    public static EntityHitResult m_37304_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        for (Entity e : level.m_6249_(shooter, box, filter)) {
            Optional<Vec3> at = e.m_20191_().m_82400_(0.3).m_82371_(from, to);
            if (at.isPresent()) {
                double d = from.m_82557_(at.get());
                if (d < best) { best = d; hit = e; }
            }
        }
        return hit == null ? null : new EntityHitResult(hit);
    }

    /** What a projectile moving by its motion this tick runs into: a block first, then any entity before it. */
    public static HitResult m_278158_(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.m_20184_();
        Level level = projectile.m_9236_();
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(motion);
        HitResult result = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (result.m_6662_() != HitResult.Type.MISS) to = result.m_82450_();
        HitResult entity = m_37304_(level, projectile, from, to, projectile.m_20191_().m_82369_(motion).m_82400_(1.0), filter);
        return entity != null ? entity : result;
    }
}
