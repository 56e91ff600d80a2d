// Stand-in for Immersive Portals (qouteall.imm_ptl.core.portal.Mirror): a portal whose destination is itself,
// reflecting across its own plane.
package qouteall.imm_ptl.core.portal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Mirror extends Portal {
    public static final EntityType<Mirror> ENTITY_TYPE = EntityType.Builder.<Mirror>m_20704_(Mirror::new, MobCategory.MISC).m_20699_(1, 1).m_20712_("immersive_portals:mirror");

    public Mirror(EntityType<?> type, Level level) { super(type, level); }

    @Override public Vec3 transformLocalVec(Vec3 local) {
        Vec3 normal = getNormal();
        return local.m_82546_(normal.m_82490_(2 * local.m_82526_(normal)));
    }
}
