/*
 * Freezes any living entity that StatueService.active reports as a statue, by injecting at the
 * head of several LivingEntity methods and cutting them short. Each hook rechecks the flag on
 * every call, so an entity behaves normally again as soon as the service stops reporting it
 * active.
 */
package net.milator.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.milator.StatueService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = net.minecraft.world.entity.LivingEntity.class,remap = false)
public abstract class StatueLivingMixin{
    /**
     * Setting false as the return value cancels the call before any damage logic runs, so callers
     * see the hit as not taken.
     */
    @Inject(method={"hurt", "m_6469_"}, at=@At("HEAD"), cancellable=true, remap=false)
    private void statueHurt(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir){
        if(StatueService.active((LivingEntity)(Object)this))cir.setReturnValue(false);
    }

    @Inject(method={"setHealth", "m_21153_"}, at=@At("HEAD"), cancellable=true, remap=false)
    private void statueHealth(float health, CallbackInfo ci){
        LivingEntity entity=(LivingEntity)(Object)this;
        // Only decreases are blocked; healing still goes through
        if(StatueService.active(entity)&&health<entity.m_21223_())ci.cancel();
    }

    /**
     * The handler reads no arguments, so one method serves kill, die and travel alike; cancelling
     * at head skips killing, dying and movement while the statue is active.
     */
    @Inject(method={"kill", "m_6074_", "die", "m_6667_", "travel", "m_7023_"}, at=@At("HEAD"), cancellable=true, remap=false)
    private void statueStop(CallbackInfo ci){
        if(StatueService.active((LivingEntity)(Object)this))ci.cancel();
    }

    /**
     * Answering false means the entity reports itself as not pushable.
     */
    @Inject(method={"isPushable", "m_6094_"}, at=@At("HEAD"), cancellable=true, remap=false)
    private void statuePush(CallbackInfoReturnable<Boolean> cir){
        if(StatueService.active((LivingEntity)(Object)this))cir.setReturnValue(false);
    }
}
