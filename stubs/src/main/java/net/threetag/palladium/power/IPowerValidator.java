// Stand-in for Palladium (net.threetag.palladium.power.IPowerValidator): only what is called.
package net.threetag.palladium.power;

import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface IPowerValidator {
    boolean stillValid(LivingEntity entity, Power power);
}
