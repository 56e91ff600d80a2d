// Stand-in for Palladium (net.threetag.palladium.power.ability.Abilities): registers the built-in ability types the mod's power files use.
package net.threetag.palladium.power.ability;

import net.minecraft.resources.ResourceLocation;

public final class Abilities {
    private static boolean done;

    private Abilities() {}

    public static synchronized void init() {
        if (done) return;
        done = true;
        Ability.REGISTRY.register(new ResourceLocation("palladium", "command"), new CommandAbility());
        Ability.REGISTRY.register(new ResourceLocation("palladium", "dummy"), new Ability());
        Ability.REGISTRY.register(new ResourceLocation("palladium", "attribute_modifier"), new AttributeModifierAbility());
    }
}
