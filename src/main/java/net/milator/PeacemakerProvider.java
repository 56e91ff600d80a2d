/*
 * Grants an entity the one power named for its variant, and keeps that grant tied to the variant
 * staying the same.
 */
package net.milator;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.provider.PowerProvider;

public final class PeacemakerProvider extends PowerProvider {
    @Override
    public void providePowers(LivingEntity entity, IPowerHandler handler, PowerCollector collector) {
        String variant = PeacemakerService.variant(entity);
        // An empty variant means the entity qualifies for nothing, so no power is offered.
        if (variant.isEmpty()) return;
        Power power = PowerManager.getInstance(entity.m_9236_()).getPower(PeacemakerService.power(variant));
        if (power != null) {
            // A power the manager doesn't know is skipped. The check compares a candidate's
            // current variant with the one captured here, so it passes only while the variant is
            // unchanged.
            collector.addPower(power, () -> (candidate, candidatePower) -> PeacemakerService.variant(candidate).equals(variant));
        }
    }
}
