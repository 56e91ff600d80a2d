// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.Drowned): only what is called.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Drowned extends Zombie {
    public Drowned(EntityType<? extends Drowned> type, Level level) { super(type, level); }
}
