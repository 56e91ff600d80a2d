// Stand-in for Palladium (net.threetag.palladium.power.provider.PowerProvider): only what is called.
package net.threetag.palladium.power.provider;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladiumcore.registry.PalladiumRegistry;

public abstract class PowerProvider {
    public static final PalladiumRegistry<PowerProvider> REGISTRY =
            PalladiumRegistry.create(PowerProvider.class, new ResourceLocation("palladium", "power_providers"));

    static {
        REGISTRY.register(new ResourceLocation("palladium", "superpowers"), new SuperpowerProvider());
    }

    public abstract void providePowers(LivingEntity entity, IPowerHandler handler, PowerCollector collector);

    public static Collection<PowerProvider> all() {
        return REGISTRY.getValues();
    }
}
