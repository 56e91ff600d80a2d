package net.milator;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;

/** Resolves the entity behind Palladium's context overloads. */
public final class PalladiumAbilityContext {
    private PalladiumAbilityContext() {}

    /** Returns the living entity from the context, falling back to the ability's holder. */
    public static LivingEntity owner(Object context, AbilityInstance ability) {
        // Prefers an explicit entity, then the context's entity, and only then the ability's
        // holder.
        if (context instanceof LivingEntity source) return source;
        if (context instanceof DataContext data) {
            LivingEntity entity = data.getLivingEntity();
            if (entity != null) return entity;
        }
        return ability.getHolder().getEntity();
    }
}
