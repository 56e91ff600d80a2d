/*
 * Routes the superpower add, set and replace commands to ServerPowerRules whenever the chosen
 * power is one it manages, and lets the command run normally otherwise. Each handler returns
 * commandGrant's integer as the command result, which skips the original body. The three handlers
 * differ only in the mode passed on.
 */
package net.milator.mixin;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.milator.ServerPowerRules;
import net.threetag.palladium.command.SuperpowerCommand;
import net.threetag.palladium.power.Power;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SuperpowerCommand.class, remap = false)
public abstract class ServerPowerCommandMixin {

    @Inject(method = "addSuperpower", at = @At("HEAD"), cancellable = true, remap = false)
    private static void skipzAdd(CommandSourceStack source, Collection<? extends Entity> entities, Power power,
                                 CallbackInfoReturnable<Integer> callback) {
        // Add passes a null mode, set passes the string all, and replace passes the user's mode.
        // The mode is the only thing that tells commandGrant which command was used.
        if (ServerPowerRules.managed(power.getId())) callback.setReturnValue(ServerPowerRules.commandGrant(source, entities, power.getId(), null));
    }

    @Inject(method = "setSuperpower", at = @At("HEAD"), cancellable = true, remap = false)
    private static void skipzSet(CommandSourceStack source, Collection<? extends Entity> entities, Power power,
                                 CallbackInfoReturnable<Integer> callback) {
        if (ServerPowerRules.managed(power.getId())) callback.setReturnValue(ServerPowerRules.commandGrant(source, entities,
                power.getId(), "all"));
    }

    @Inject(method = "replaceSuperpower", at = @At("HEAD"), cancellable = true, remap = false)
    private static void skipzReplace(CommandSourceStack source, Collection<? extends Entity> entities, String mode,
                                     Power power, CallbackInfoReturnable<Integer> callback) {
        // The typed mode is forwarded exactly as given, with no check made here.
        if (ServerPowerRules.managed(power.getId())) callback.setReturnValue(ServerPowerRules.commandGrant(source, entities,
                power.getId(), mode));
    }
}
