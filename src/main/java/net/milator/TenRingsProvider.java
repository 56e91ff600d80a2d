package net.milator;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.provider.PowerProvider;

/**
 * Grants the Ten Rings power to an entity that holds at least one ring, and keeps it only while
 * that stays true.
 */
public final class TenRingsProvider extends PowerProvider {

    @Override
    public void providePowers(LivingEntity living, IPowerHandler powerHandler, PowerCollector collector) {
        // No rings → no power.
        if (TenRingsService.count(living) == 0) return;
        // The power is looked up per level, so it can be missing if nothing is registered under
        // that id.
        Power power = PowerManager.getInstance(living.m_9236_()).getPower(TenRingsService.POWER);
        if (power != null) {
            // The condition is checked again later, so the power drops once the entity holds no
            // rings.
            collector.addPower(power, () -> (module, powerInstance) -> TenRingsService.count(module) > 0);
        }
    }
}
