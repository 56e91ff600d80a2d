// Stand-in for Palladium (net.threetag.palladium.util.context.DataContext): only what is called.
package net.threetag.palladium.util.context;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.power.ability.AbilityInstance;

public class DataContext {
    private final Entity entity;
    private final AbilityInstance ability;

    private DataContext(Entity entity, AbilityInstance ability) {
        this.entity = entity;
        this.ability = ability;
    }

    public static DataContext forAbility(LivingEntity entity, AbilityInstance ability) {
        return new DataContext(entity, ability);
    }

    public Entity getEntity() {
        return this.entity;
    }

    public LivingEntity getLivingEntity() {
        return this.entity instanceof LivingEntity living ? living : null;
    }

    public Player getPlayer() {
        return this.entity instanceof Player player ? player : null;
    }

    public AbilityInstance getAbility() {
        return this.ability;
    }
}
