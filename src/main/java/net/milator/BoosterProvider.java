/*
 * Grants the booster power through the Palladium provider hook while BoosterService reports the
 * entity as equipped. The attached condition repeats the same check, so the power lapses when the
 * gear comes off.
 */
package net.milator;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.provider.PowerProvider;

public final class BoosterProvider extends PowerProvider {
    @Override
    public void providePowers(LivingEntity entity, IPowerHandler handler, PowerCollector collector) {
        if (!BoosterService.equipped(entity)) return;
        Power power = PowerManager.getInstance(entity.m_9236_()).getPower(BoosterService.POWER);
        // If the power is not loaded, nothing is granted.
        if (power != null) collector.addPower(power, () -> (owner, current) -> BoosterService.equipped(owner));
    }
}
