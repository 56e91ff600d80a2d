// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.Explosion): the entity part of an explosion (blocks are not broken), with Forge's detonate event.
package net.minecraft.world.level;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    @Nullable private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius;
    }

    /** Forge. */
    public Vec3 getPosition() { return new Vec3(x, y, z); }

    /** explode: the entities within twice the radius, as Forge's detonate event leaves them, are hurt and pushed by what they see of the centre. */
    public void m_46061_() {
        float size = radius * 2.0F;
        List<Entity> entities = level.m_6249_(source, new AABB(Math.floor(x - size - 1), Math.floor(y - size - 1), Math.floor(z - size - 1),
                Math.floor(x + size + 1), Math.floor(y + size + 1), Math.floor(z + size + 1)), e -> true);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        Vec3 centre = getPosition();
        for (Entity entity : entities) {
            double distance = Math.sqrt(entity.m_20238_(centre)) / size;
            if (distance > 1.0) continue;
            // Eye height is used for every entity here, while the game uses the feet height for
            // primed TNT.
            Vec3 away = new Vec3(entity.m_20185_() - x, entity.m_20188_() - y, entity.m_20189_() - z);
            if (away.m_82553_() == 0.0) continue;
            away = away.m_82541_();
            double impact = (1.0 - distance) * m_46064_(centre, entity);
            // Only a living source counts as the indirect entity here; the game also takes a
            // primed TNT's owner and a projectile's living owner.
            Entity indirect = source instanceof LivingEntity ? source : null;
            entity.m_6469_(entity.m_269291_().m_269036_(source, indirect), (float) (int) ((impact * impact + impact) / 2.0 * 7.0 * size + 1.0));
            // Knockback is applied in full here, whereas the game reduces it for blast protection.
            entity.m_20256_(entity.m_20184_().m_82549_(away.m_82490_(impact)));
        }
    }

    /** getSeenPercent: the share of points over the entity's box with a clear line to the centre. */
    public static float m_46064_(Vec3 centre, Entity entity) {
        AABB box = entity.m_20191_();
        double stepX = 1.0 / ((box.f_82291_ - box.f_82288_) * 2.0 + 1.0), stepY = 1.0 / ((box.f_82292_ - box.f_82289_) * 2.0 + 1.0), stepZ = 1.0 / ((box.f_82293_ - box.f_82290_) * 2.0 + 1.0);
        double offX = (1.0 - Math.floor(1.0 / stepX) * stepX) / 2.0, offZ = (1.0 - Math.floor(1.0 / stepZ) * stepZ) / 2.0;
        int seen = 0, all = 0;
        for (double a = 0.0; a <= 1.0; a += stepX)
            for (double b = 0.0; b <= 1.0; b += stepY)
                for (double c = 0.0; c <= 1.0; c += stepZ) {
                    Vec3 point = new Vec3(box.f_82288_ + a * (box.f_82291_ - box.f_82288_) + offX, box.f_82289_ + b * (box.f_82292_ - box.f_82289_),
                            box.f_82290_ + c * (box.f_82293_ - box.f_82290_) + offZ);
                    if (entity.m_9236_().m_45547_(new ClipContext(point, centre, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).m_6662_() == HitResult.Type.MISS) seen++;
                    all++;
                }
        return all == 0 ? 0.0F : (float) seen / all;
    }
}
