// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.Creeper): it targets the nearest player within its
// follow range, swells while that player is within 3 blocks (and stays in sight within 7), and at full swell explodes
// through the level (radius 3) and is gone. It does not walk to its target.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;
    private int swell;
    private final int maxSwell = 30;
    private final int explosionRadius = 3;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    /** createAttributes: the game's defaults for this mob. */
    public static AttributeSupplier.Builder m_32318_() {
        return Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25);
    }

    /** registerGoals: the swell goal, and the target goal for the nearest player in sight. */
    @Override protected void m_8099_() {
        f_21345_.m_25352_(2, new Goal() {   // SwellGoal
            @Override public boolean m_8036_() {
                LivingEntity target = m_5448_();
                return swellDir > 0 || target != null && m_20280_(target) < 9.0D;
            }
            @Override public void m_8056_() { f_21344_.m_26573_(); }
            @Override public void m_8037_() {
                LivingEntity target = m_5448_();
                m_32283_(target == null || m_20280_(target) > 49.0D || !m_142582_(target) ? -1 : 1);
            }
        });
        f_21346_.m_25352_(1, new Goal() {   // NearestAttackableTargetGoal<Player>
            @Override public boolean m_8036_() {
                Player nearest = null;
                for (Player player : m_9236_().m_6907_())
                    if (targetable(player) && m_142582_(player) && (nearest == null || m_20280_(player) < m_20280_(nearest))) nearest = player;
                if (nearest != null) m_6710_(nearest);
                return nearest != null;
            }
            @Override public boolean m_8045_() { return m_5448_() instanceof Player player && targetable(player); }
            @Override public void m_8041_() { m_6710_(null); }
        });
    }

    private boolean targetable(Player player) {
        double range = m_21133_(Attributes.f_22277_);
        return player.m_6084_() && !player.m_7500_() && !player.m_5833_() && player.m_9236_() == m_9236_() && m_20280_(player) <= range * range;
    }

    public void m_32283_(int dir) { this.swellDir = dir; }

    /** tick: the swell moves by its direction; at full swell the creeper explodes. */
    @Override public void m_8119_() {
        if (m_6084_()) {
            swell = Math.max(0, swell + swellDir);
            if (swell >= maxSwell) {
                swell = maxSwell;
                explodeCreeper();
            }
        }
        super.m_8119_();
    }

    private void explodeCreeper() {
        if (m_9236_().f_46443_) return;
        m_9236_().m_254849_(this, m_20185_(), m_20186_(), m_20189_(), explosionRadius, Level.ExplosionInteraction.MOB);
        m_146870_();
    }
}
