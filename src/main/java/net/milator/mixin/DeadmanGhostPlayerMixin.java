/*
 * Gives every Player two extra per-player fields and exposes them through DeadmanFlight.Access, so
 * DeadmanFlight can keep a flight state and a saved CompoundTag on the player itself. The same
 * refresh call is made at the head of tick and aiStep, at the return of tick, and at the head of
 * travel, so it runs several times per tick. Player contact is cancelled while the player is a
 * ghost.
 */
package net.milator.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.milator.DeadmanFlight;
import net.milator.DeadmanGhost;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Player.class, remap = false)
public abstract class DeadmanGhostPlayerMixin implements DeadmanFlight.Access {
    /**
     * Both fields start as null and change only through the Access setters below, so callers of
     * the getters must expect null before the first set.
     */
    @Unique private DeadmanFlight.State skipzFlightState;
    @Unique private CompoundTag skipzFlightBaseline;

    @Override
    public DeadmanFlight.State deadmanFlightState() {
        return skipzFlightState;
    }

    @Override
    public void deadmanFlightState(DeadmanFlight.State state) {
        skipzFlightState = state;
    }

    @Override
    public CompoundTag deadmanFlightBaseline() {
        return skipzFlightBaseline;
    }

    @Override
    public void deadmanFlightBaseline(CompoundTag baseline) {
        skipzFlightBaseline = baseline;
    }

    /**
     * One hook serves two methods: refresh runs at the head of both tick and aiStep.
     */
    @Inject(method = { "tick", "m_8119_", "aiStep", "m_8107_" }, at = @At("HEAD"), remap = false)
    private void skipzGhostStart(CallbackInfo info) {
        skipzGhostPhysics();
    }

    @Inject(method = { "tick", "m_8119_" }, at = @At("RETURN"), remap = false)
    private void skipzGhostEnd(CallbackInfo info) {
        skipzGhostPhysics();
    }

    @Unique
    private void skipzGhostPhysics() {
        DeadmanFlight.refresh((Player) (Object) this);
    }

    @Inject(method = { "travel", "m_7023_" }, at = @At("HEAD"), remap = false)
    private void skipzNativeSpiritTravel(Vec3 movement, CallbackInfo info) {
        skipzGhostPhysics();
    }

    @Inject(method = { "touch", "m_36277_" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzNoTouch(CallbackInfo info) {
        if (DeadmanGhost.active((Player) (Object) this)) info.cancel();
    }
}
