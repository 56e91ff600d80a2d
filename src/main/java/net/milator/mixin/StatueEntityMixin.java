/*
 * Freezes an entity that StatueService reports as active. It cannot turn, move, change position,
 * mount or be mounted, and it counts as invulnerable to every damage source. Moves and position
 * changes are still allowed while StatueService.moving() is true, so code that sets that flag can
 * relocate a statue. Turning has no such exception.
 */
package net.milator.mixin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.milator.StatueService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Entity.class, remap = false)
public abstract class StatueEntityMixin {

    @Inject(method = {"turn", "m_19884_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void statueLook(double yaw, double pitch, CallbackInfo callback) {
        // Turning is refused on both sides, whatever the moving flag says.
        if (StatueService.active((Entity) (Object) this)) callback.cancel();
    }

    @Inject(method = {"move", "m_6478_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void statueMove(CallbackInfo callback) {
        // Movement is blocked on both sides, while the position setters below are blocked only on
        // the server.
        if (StatueService.active((Entity) (Object) this) && !StatueService.moving()) callback.cancel();
    }

    /**
     * Both the plain and the raw position setters are covered, so neither path moves a statue
     * outside the moving window.
     */
    @Inject(method = {"setPos(DDD)V", "m_6034_(DDD)V", "setPosRaw", "m_20343_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void statuePosition(double x, double y, double z, CallbackInfo callback) {
        Entity entity = (Entity) (Object) this;
        if (!entity.m_9236_().f_46443_ && StatueService.active(entity) && !StatueService.moving()) callback.cancel();
    }

    @Inject(method = {"startRiding(Lnet/minecraft/world/entity/Entity;Z)Z",
                    "m_7998_(Lnet/minecraft/world/entity/Entity;Z)Z"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void statueRide(Entity vehicle, boolean force, CallbackInfoReturnable<Boolean> callback) {
        // Returning false refuses the ride both when a statue tries to mount and when anything
        // tries to mount a statue.
        if (StatueService.active((Entity) (Object) this) || StatueService.active(vehicle))
            callback.setReturnValue(false);
    }

    @Inject(method = {"isInvulnerableTo", "m_6673_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void statueInvulnerable(DamageSource source, CallbackInfoReturnable<Boolean> callback) {
        // True is returned for every damage source without looking at the source itself.
        if (StatueService.active((Entity) (Object) this)) callback.setReturnValue(true);
    }
}
