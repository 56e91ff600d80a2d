/*
 * Cancels a player's travel step when StarroService reports a server player as controlled. In a
 * client-side level, the decision is left to StarroClient.travel instead.
 */
package net.milator.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.milator.StarroService;
import net.milator.client.StarroClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Player.class, remap = false)
public abstract class StarroTravelMixin {

    @Inject(method = {"travel", "m_7023_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void hiveTravel(Vec3 input, CallbackInfo callback) {
        Player player = (Player) (Object) this;
        if (player instanceof ServerPlayer serverPlayer && StarroService.controlled(serverPlayer)) callback.cancel();
        else if (player.m_9236_().f_46443_) DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (StarroClient.travel(player)) callback.cancel();
        });
    }
}
