// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.FlyingMob): only what is called.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) { super(type, level); }
}
