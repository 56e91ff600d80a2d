// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.boss.wither.WitherBoss): only what is called.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    /**
     * Sets no flying move control or full health, unlike the game.
     */
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) { super(type, level); }

    @Override public net.minecraft.world.entity.MobType m_6336_() { return net.minecraft.world.entity.MobType.f_21641_; }
}
