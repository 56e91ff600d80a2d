/*
 * Replaces Player.travel in two cases. On the server, a GlideService-locked ServerPlayer does not
 * travel at all. On the client side, GlideClient.travel decides, and a true result cancels vanilla
 * travel.
 */
package net.milator.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.milator.GlideService;
import net.milator.client.GlideClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Player.class, remap = false)
public abstract class GlideTravelMixin {
    @Inject(method = { "travel", "m_7023_" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzGlide(Vec3 input, CallbackInfo info) {
        Player player = (Player) (Object) this;
        // The server branch returns right after cancelling, so GlideClient is never consulted for
        // a locked server player.
        if (player instanceof ServerPlayer
                && GlideService.locked((ServerPlayer) player)) {
            info.cancel();
            return;
        }
        if (player.m_9236_().f_46443_) {
            // The nested lambda runs only on the client distribution, so GlideClient is referenced
            // only there; on a dedicated server this call does nothing and travel proceeds.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                if (GlideClient.travel(player)) info.cancel();
            });
        }
    }
}
