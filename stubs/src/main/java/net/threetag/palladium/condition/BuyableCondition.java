// Stand-in for Palladium (net.threetag.palladium.condition.BuyableCondition): only what is called.
package net.threetag.palladium.condition;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.BooleanProperty;
import net.threetag.palladium.util.property.PalladiumProperty;

/** An unlocking condition that holds once the ability has been bought. */
public abstract class BuyableCondition extends Condition {
    public static final PalladiumProperty<Boolean> BOUGHT = new BooleanProperty("bought");

    public abstract boolean isAvailable(LivingEntity entity);

    public abstract boolean takeFromEntity(LivingEntity entity);

    @Override
    public boolean active(DataContext context) {
        var ability = context.getAbility();
        return ability != null && Boolean.TRUE.equals(ability.getProperty(BOUGHT));
    }

    public void buy(LivingEntity entity, AbilityInstance ability) {
        if (Boolean.TRUE.equals(ability.getProperty(BOUGHT))) return;
        if (this.isAvailable(entity) && this.takeFromEntity(entity)) ability.setUniqueProperty(BOUGHT, true);
    }
}
