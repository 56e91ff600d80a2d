// Stand-in for Palladium (net.threetag.palladium.power.ability.Ability): only what is called.
package net.threetag.palladium.power.ability;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.util.property.BooleanProperty;
import net.threetag.palladium.util.property.PalladiumProperty;
import net.threetag.palladiumcore.registry.PalladiumRegistry;

public class Ability {
    public static final PalladiumRegistry<Ability> REGISTRY =
            PalladiumRegistry.create(Ability.class, new ResourceLocation("palladium", "abilities"));

    public static final PalladiumProperty<Boolean> HIDDEN_IN_GUI = new BooleanProperty("hidden");
    public static final PalladiumProperty<Boolean> HIDDEN_IN_BAR = new BooleanProperty("hidden_in_bar");

    private final Map<PalladiumProperty<?>, Object> propertyDefaults = new LinkedHashMap<>();

    public Ability() {
        this.withProperty(HIDDEN_IN_GUI, false);
        this.withProperty(HIDDEN_IN_BAR, false);
    }

    public <T> Ability withProperty(PalladiumProperty<T> property, T defaultValue) {
        this.propertyDefaults.put(property, defaultValue);
        return this;
    }

    Map<PalladiumProperty<?>, Object> getPropertyDefaults() {
        return this.propertyDefaults;
    }

    public void firstTick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
    }

    public void tick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
    }

    public void lastTick(LivingEntity entity, AbilityInstance entry, IPowerHolder holder, boolean enabled) {
    }
}
