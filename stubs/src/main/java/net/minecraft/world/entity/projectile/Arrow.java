// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.projectile.Arrow): only what is called.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Carries no potion effects or colour, unlike the game's tipped arrows.
 */
public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }
    public Arrow(Level level, double x, double y, double z) { super(EntityType.f_20548_, x, y, z, level); }
    public Arrow(Level level, LivingEntity shooter) { super(EntityType.f_20548_, shooter, level); }
}
