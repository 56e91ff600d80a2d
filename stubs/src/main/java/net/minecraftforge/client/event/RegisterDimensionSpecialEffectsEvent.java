// Stand-in for Forge 47 (net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent): only what is called.
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterDimensionSpecialEffectsEvent extends Event {
    private final Map<ResourceLocation, DimensionSpecialEffects> effects;

    public RegisterDimensionSpecialEffectsEvent(Map<ResourceLocation, DimensionSpecialEffects> effects) { this.effects = effects; }

    public void register(ResourceLocation dimensionType, DimensionSpecialEffects effects) { this.effects.put(dimensionType, effects); }
}
