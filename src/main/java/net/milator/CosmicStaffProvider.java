/*
 * Provides the cosmic staff power to Palladium only while `carried` holds. The power is registered
 * with a condition that rechecks `carried` on its holder, so the power drops once the staff leaves
 * the hotbar.
 */
package net.milator;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.provider.PowerProvider;

public final class CosmicStaffProvider extends PowerProvider {
    @Override
    public void providePowers(LivingEntity entity, IPowerHandler handler, PowerCollector collector) {
        if (!CosmicStaffService.carried(entity)) {
            return;
        }
        Power power = PowerManager.getInstance(entity.m_9236_()).getPower(CosmicStaffService.POWER);
        // The condition is evaluated for the holder later, not only when the power is first
        // provided.
        if (power != null) {
            collector.addPower(power, () -> (holder, current) -> CosmicStaffService.carried(holder));
        }
    }
}
