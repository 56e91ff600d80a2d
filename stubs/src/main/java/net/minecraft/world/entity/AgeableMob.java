// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.AgeableMob): only what is called.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

}
