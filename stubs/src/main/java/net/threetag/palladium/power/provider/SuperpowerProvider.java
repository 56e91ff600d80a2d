// Stand-in for Palladium (net.threetag.palladium.power.provider.SuperpowerProvider): grants the powers in an entity's superpower list.
package net.threetag.palladium.power.provider;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;

public class SuperpowerProvider extends PowerProvider {
    @Override
    public void providePowers(LivingEntity entity, IPowerHandler handler, PowerCollector collector) {
        for (ResourceLocation id : SuperpowerUtil.getSuperpowerIds(entity)) {
            Power power = PowerManager.getInstance(entity.m_9236_()).getPower(id);
            if (power != null) collector.addPower(power, () -> (e, p) -> SuperpowerUtil.hasSuperpower(e, p.getId()));
        }
    }
}
