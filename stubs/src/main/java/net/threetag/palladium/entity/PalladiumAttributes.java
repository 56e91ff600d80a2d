// Stand-in for Palladium (net.threetag.palladium.entity.PalladiumAttributes): only what sbs calls.
package net.threetag.palladium.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.threetag.palladiumcore.registry.RegistrySupplier;

public final class PalladiumAttributes {
    private PalladiumAttributes() {}

    public static final RegistrySupplier<Attribute> FLIGHT_SPEED = new RegistrySupplier<>(
            new ResourceLocation("palladium", "flight_speed"),
            () -> new RangedAttribute("attribute.name.palladium.flight_speed", 0.0D, 0.0D, 1024.0D));

    public static final RegistrySupplier<Attribute> LEVITATION_SPEED = new RegistrySupplier<>(
            new ResourceLocation("palladium", "levitation_speed"),
            () -> new RangedAttribute("attribute.name.palladium.levitation_speed", 0.0D, 0.0D, 1024.0D));
}
