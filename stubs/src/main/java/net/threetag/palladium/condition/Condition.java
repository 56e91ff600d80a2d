// Stand-in for Palladium (net.threetag.palladium.condition.Condition): only what is called.
package net.threetag.palladium.condition;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;

public abstract class Condition {
    public abstract boolean active(DataContext context);

    public abstract ConditionSerializer getSerializer();

    public boolean needsKey() {
        return false;
    }

    /** Called when the ability's key changes state; key conditions react here. */
    public void onKeyPressed(LivingEntity entity, AbilityInstance entry, boolean pressed) {
    }

    public CooldownType getCooldownType() {
        return CooldownType.STATIC;
    }
}
