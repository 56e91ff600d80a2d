// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.Endermite): the mob, as EntityType creates it.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Endermite extends Monster {
    public Endermite(EntityType<? extends Endermite> type, Level level) { super(type, level); }
}
