/*
 * Guards ServerPlayer dimension moves with MirrorRealmService and pins respawning inside the
 * realm. Each teleport hook records the destination with rememberBed and then asks deny. A denial
 * stops the move in the form its method allows. While inside is true, the four respawn getters are
 * answered directly: the player respawns in the realm, at the service's position, facing angle
 * zero, with the respawn forced.
 */
package net.milator.mixin;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.ITeleporter;
import net.milator.MirrorRealmService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerPlayer.class, remap = false)
public abstract class MirrorRealmPlayerMixin {
    /**
     * rememberBed runs before deny, whatever deny then returns. The same order holds in all three
     * teleport hooks.
     */
    @Inject(method = {"teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V", "m_8999_(Lnet/minecraft/server/level/ServerLevel;DDDFF)V"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void mirrorDirect(ServerLevel level, double x, double y, double z, float yaw, float pitch, CallbackInfo callback) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        MirrorRealmService.rememberBed(player, level.m_46472_());
        // The void teleport is simply skipped on denial.
        if (MirrorRealmService.deny(player, level.m_46472_())) callback.cancel();
    }

    @Inject(method = {"teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FF)Z", "m_264318_(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FF)Z"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void mirrorRelative(ServerLevel level, double x, double y, double z, Set<RelativeMovement> changes, float yaw, float pitch, CallbackInfoReturnable<Boolean> result) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        MirrorRealmService.rememberBed(player, level.m_46472_());
        // The boolean variant reports false to its caller instead of teleporting.
        if (MirrorRealmService.deny(player, level.m_46472_())) result.setReturnValue(false);
    }

    /**
     * Only the ITeleporter overload is hooked, and it is listed under one name only.
     */
    @Inject(method = "changeDimension(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraftforge/common/util/ITeleporter;)Lnet/minecraft/world/entity/Entity;", at = @At("HEAD"), cancellable = true, remap = false)
    private void mirrorVanillaPortal(ServerLevel level, ITeleporter teleporter, CallbackInfoReturnable<Entity> result) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        MirrorRealmService.rememberBed(player, level.m_46472_());
        // A denial returns null without running the dimension change.
        if (MirrorRealmService.deny(player, level.m_46472_())) result.setReturnValue(null);
    }

    @Inject(method = {"getRespawnDimension", "m_8963_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void mirrorRespawnDimension(CallbackInfoReturnable<ResourceKey<Level>> result) {
        // Outside the realm, each respawn getter falls through to the original method.
        if (MirrorRealmService.inside((ServerPlayer) (Object) this)) result.setReturnValue(MirrorRealmService.REALM);
    }

    @Inject(method = {"getRespawnPosition", "m_8961_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void mirrorRespawnPosition(CallbackInfoReturnable<BlockPos> result) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // The position is asked of MirrorRealmService.respawn on every call.
        if (MirrorRealmService.inside(player)) result.setReturnValue(MirrorRealmService.respawn(player));
    }

    @Inject(method = {"isRespawnForced", "m_8964_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void mirrorForcedRespawn(CallbackInfoReturnable<Boolean> result) {
        if (MirrorRealmService.inside((ServerPlayer) (Object) this)) result.setReturnValue(true);
    }

    @Inject(method = {"getRespawnAngle", "m_8962_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void mirrorRespawnFacing(CallbackInfoReturnable<Float> result) {
        if (MirrorRealmService.inside((ServerPlayer) (Object) this)) result.setReturnValue(0F);
    }
}
