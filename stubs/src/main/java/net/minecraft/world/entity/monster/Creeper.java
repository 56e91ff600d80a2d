// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.Creeper): only what sbs calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    public void m_32283_(int dir) { this.swellDir = dir; }
}
