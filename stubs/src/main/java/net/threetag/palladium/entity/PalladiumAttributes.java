// Stand-in for Palladium (net.threetag.palladium.entity.PalladiumAttributes): only what is called. Palladium
// registers them when Forge fires the attribute registry's RegisterEvent, and gives them to every player.
package net.threetag.palladium.entity;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.threetag.palladiumcore.registry.RegistrySupplier;

@Mod.EventBusSubscriber(modid = "palladium", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PalladiumAttributes {
    private PalladiumAttributes() {}

    public static final RegistrySupplier<Attribute> FLIGHT_SPEED = new RegistrySupplier<>(
            new ResourceLocation("palladium", "flight_speed"),
            () -> new RangedAttribute("attribute.name.palladium.flight_speed", 0.0D, 0.0D, 1024.0D));

    public static final RegistrySupplier<Attribute> LEVITATION_SPEED = new RegistrySupplier<>(
            new ResourceLocation("palladium", "levitation_speed"),
            () -> new RangedAttribute("attribute.name.palladium.levitation_speed", 0.0D, 0.0D, 1024.0D));

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        for (RegistrySupplier<Attribute> attribute : List.of(FLIGHT_SPEED, LEVITATION_SPEED))
            event.register(ForgeRegistries.Keys.ATTRIBUTES, attribute.getId(), attribute);
    }
}
