// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.Husk): the zombie of the desert, as EntityType creates it.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Husk extends Zombie {
    public Husk(EntityType<? extends Husk> type, Level level) { super(type, level); }
}
