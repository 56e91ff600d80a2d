// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.Zombie): only what is called.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Adds no daylight burning or attack goals of its own, unlike the game's zombie.
 */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }

    @Override public net.minecraft.world.entity.MobType m_6336_() { return net.minecraft.world.entity.MobType.f_21641_; }

    /** createAttributes: the game's defaults for this mob. */
    public static AttributeSupplier.Builder m_34328_() {
        return Monster.m_33035_().m_22268_(Attributes.f_22277_, 35.0).m_22268_(Attributes.f_22279_, 0.23F).m_22268_(Attributes.f_22281_, 3.0).m_22268_(Attributes.f_22284_, 2.0)
                .m_22266_(Attributes.f_22287_);
    }
}
