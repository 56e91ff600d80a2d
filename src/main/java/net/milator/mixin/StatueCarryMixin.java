/*
 * Refuses entity pickup in the targeted pickup handler while either the carrier or the target is
 * an active statue.
 */
package net.milator.mixin;

import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.milator.StatueService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pseudo together with require = 0 lets this mixin apply without error when the target class or
 * method is absent.
 */
@Pseudo
@Mixin(targets = "tschipp.carryon.common.carry.PickupHandler", remap = false)
public abstract class StatueCarryMixin {

    @Inject(method = "tryPickupEntity", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void statueCarry(ServerPlayer player, Entity entity, Function<Entity, Boolean> conditions,
                                    CallbackInfoReturnable<Boolean> callback) {
        // Returning false reports that no pickup happened, and the original handler body is
        // skipped.
        if (StatueService.active(player) || StatueService.active(entity)) callback.setReturnValue(false);
    }
}
