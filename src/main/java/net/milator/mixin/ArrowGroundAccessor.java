/*
 * Accessor that exposes AbstractArrow's inGround field as skipzInGround, so the time mixin can
 * tell grounded arrows from airborne ones.
 */
package net.milator.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = AbstractArrow.class, remap = false)
public interface ArrowGroundAccessor {
    @Accessor("inGround") boolean skipzInGround();
}
