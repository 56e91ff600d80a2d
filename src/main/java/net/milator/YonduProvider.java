/*
 * Hands YonduService.POWER to an entity only while YonduService.equipped holds. The supplied
 * condition re-checks equipped on each evaluation, and nothing is added if the power is not
 * registered.
 */
package net.milator;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.provider.PowerProvider;

public final class YonduProvider extends PowerProvider {
    public void providePowers(LivingEntity entity, IPowerHandler handler, PowerCollector collector) {
        if (!YonduService.equipped(entity)) return;
        Power power = PowerManager.getInstance(entity.m_9236_()).getPower(YonduService.POWER);
        if (power != null) collector.addPower(power, () -> (e, p) -> YonduService.equipped(e));
    }
}
