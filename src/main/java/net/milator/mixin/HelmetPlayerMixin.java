/*
 * Calls HelmetUniformClient.mask for each player model the renderer prepares.
 */
package net.milator.mixin;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.milator.client.HelmetUniformClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PlayerRenderer.class, remap = false)
public abstract class HelmetPlayerMixin {
    /**
     * Injected at TAIL, so mask runs after setModelProperties has made its own changes and can
     * adjust what that method set.
     */
    @Inject(method = { "setModelProperties", "m_117818_" }, at = @At("TAIL"), remap = false)
    private void skipzHelmet(AbstractClientPlayer player, CallbackInfo info) {
        HelmetUniformClient.mask((PlayerRenderer) (Object) this, player);
    }
}
