/*
 * Intercepts every write to a Palladium property. When the property is the superpower id list and
 * it is being set on a server player, the incoming list is replaced with the result of
 * ServerPowerRules.filter before the write goes ahead.
 */
package net.milator.mixin;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.milator.ServerPowerRules;
import net.threetag.palladium.util.property.PalladiumProperties;
import net.threetag.palladium.util.property.PalladiumProperty;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = PalladiumProperty.class, remap = false)
public abstract class ServerPowerPropertyMixin {

    @ModifyVariable(method = "set", at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private Object skipzPolicy(Object value, Entity entity, Object object) {
        // The identity comparison with this limits the rewrite to that one property. Other
        // properties, entities that are not players, and values that are not lists pass through
        // unchanged.
        return (Object) this == PalladiumProperties.SUPERPOWER_IDS && entity instanceof ServerPlayer player && value instanceof List<?>
                ? (Object) ServerPowerRules.filter(player, (List) value) : value;
    }
}
