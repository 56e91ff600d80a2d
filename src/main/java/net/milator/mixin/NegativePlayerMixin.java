/*
 * Refreshes NegativeFlight and VisionPhase for a player at the start of tick, aiStep and travel,
 * and blocks touch while the player is projecting or phased. Hooking several per-tick entry points
 * refreshes the state more than once per tick, before each stage.
 */
package net.milator.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.milator.NegativeFlight;
import net.milator.NegativeManService;
import net.milator.VisionPhase;
import net.milator.VisionService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Player.class, remap = false)
public abstract class NegativePlayerMixin {

    @Inject(method = {"tick", "m_8119_", "aiStep", "m_8107_"}, at = @At("HEAD"), remap = false)
    private void negativeStart(CallbackInfo ci) {
        NegativeFlight.refresh((Player) (Object) this);
        VisionPhase.refresh((Player) (Object) this);
    }

    /**
     * The movement input is not used. The hook only makes travel start from refreshed state.
     */
    @Inject(method = {"travel", "m_7023_"}, at = @At("HEAD"), remap = false)
    private void negativeTravel(Vec3 input, CallbackInfo ci) {
        NegativeFlight.refresh((Player) (Object) this);
        VisionPhase.refresh((Player) (Object) this);
    }

    @Inject(method = {"touch", "m_36277_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void negativeNoTouch(CallbackInfo ci) {
        // Cancelling touch at HEAD skips all of its body for a projecting or phased player.
        if (NegativeManService.projecting((Player) (Object) this) || VisionService.phased((Player) (Object) this)) ci.cancel();
    }
}
