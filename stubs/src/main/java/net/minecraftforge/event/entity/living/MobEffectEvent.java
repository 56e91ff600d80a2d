// Stand-in for Forge 47 (net.minecraftforge.event.entity.living.MobEffectEvent): only what is called.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.HasResult;

public abstract class MobEffectEvent extends LivingEvent {
    protected final MobEffectInstance effectInstance;

    public MobEffectEvent(LivingEntity living, MobEffectInstance effectInstance) {
        super(living);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() { return effectInstance; }

    /** Result DENY keeps the effect off the entity, ALLOW forces it on, DEFAULT runs the vanilla check. */
    @HasResult
    public static class Applicable extends MobEffectEvent {
        public Applicable(LivingEntity living, MobEffectInstance effectInstance) { super(living, effectInstance); }
    }
}
