// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.Guardian): only what is called.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Guardian extends Monster {
    public Guardian(EntityType<? extends Guardian> type, Level level) { super(type, level); }
}
