// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.Vex): only what is called.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Vex extends Monster implements net.minecraft.world.entity.TraceableEntity {
    private net.minecraft.world.entity.Mob owner;
    private boolean hasLimitedLife;
    private int limitedLifeTicks;

    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    /** createAttributes: the game's defaults for this mob. */
    public static AttributeSupplier.Builder m_34040_() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 14.0).m_22268_(Attributes.f_22281_, 4.0);
    }

    @Override public net.minecraft.world.entity.Mob m_19749_() { return owner; }
    public void m_33994_(net.minecraft.world.entity.Mob owner) { this.owner = owner; }
    public void m_33987_(int ticks) { hasLimitedLife = true; limitedLifeTicks = ticks; }

    @Override public void m_8119_() {
        // Ticks with normal collision; the game turns physics off around this call so a vex passes
        // through blocks.
        super.m_8119_();
        if (hasLimitedLife && --limitedLifeTicks <= 0 && !m_9236_().f_46443_) {
            limitedLifeTicks = 20;
            m_6469_(m_269291_().m_269264_(), 1.0F);
        }
    }
}
