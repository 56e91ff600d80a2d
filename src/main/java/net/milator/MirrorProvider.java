/*
 * Offers MirrorService.POWER to an entity carrying the gun, with a condition that rechecks
 * MirrorService.carried on the target.
 */
package net.milator;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.provider.PowerProvider;

/** Grants the mirror power only while the gun is carried. */
public final class MirrorProvider extends PowerProvider {
    @Override
    public void providePowers(LivingEntity entity, IPowerHandler holder,
        PowerCollector collector) {
        if (!MirrorService.carried(entity)) return;
        Power power = PowerManager
            .getInstance(entity.m_9236_()).getPower(MirrorService.POWER);
        // If the power is not found, nothing is added.
        if (power != null) collector.addPower(power, () -> (target, value) ->
            MirrorService.carried(target));
    }
}
