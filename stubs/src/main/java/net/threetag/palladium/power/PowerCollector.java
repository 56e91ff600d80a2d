// Stand-in for Palladium (net.threetag.palladium.power.PowerCollector): only what is called.
package net.threetag.palladium.power;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;

public class PowerCollector {
    private final LivingEntity entity;
    private final IPowerHandler handler;
    private final List<IPowerHolder> toRemove;

    public PowerCollector(LivingEntity entity, IPowerHandler handler, List<IPowerHolder> toRemove) {
        this.entity = entity;
        this.handler = handler;
        this.toRemove = toRemove;
    }

    public void addPower(Power power, Supplier<IPowerValidator> validator) {
        if (power == null) return;
        IPowerHolder existing = this.handler.getPowerHolder(power);
        if (existing != null) {
            if (this.toRemove.contains(existing) && existing.getPower() == power) {
                existing.switchValidator(validator.get());
                if (!existing.isInvalid()) this.toRemove.remove(existing);
            }
            return;
        }
        if (power.isInvalid()) return;
        IPowerHolder holder = new DefaultPowerHolder(this.entity, power, validator.get());
        if (holder.isInvalid()) return;
        if (this.handler instanceof PowerHandler powerHandler) {
            var saved = powerHandler.takePowerData(power.getId());
            if (saved != null) holder.fromNBT(saved);
        }
        this.handler.setPowerHolder(power, holder);
    }
}
