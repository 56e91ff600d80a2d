// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.monster.warden.Warden): only what is called.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    public Warden(EntityType<? extends Monster> type, Level level) { super(type, level); }
}
