/*
 * Rewrites saved entity data at the start of Entity.load, so the rest of loading only sees the
 * rewritten tag.
 */
package net.milator.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.milator.LegacyMigration;
import net.milator.RetiredPowerMigration;
import net.milator.TechJacketService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Entity.class, remap = false)
public abstract class LegacyEntityMixin {
    @Inject(method = {"load", "m_20258_"}, at = @At("HEAD"), remap = false)
    private void skipzLegacyPower(CompoundTag tag, CallbackInfo callback) {
        LegacyMigration.rewrite(tag);
        // The player-specific rewrites run only for a ServerPlayer and only after the general
        // rewrite. One is keyed by the player and the other by its m_20148_() value.
        if ((Object) this instanceof ServerPlayer player) {
            RetiredPowerMigration.rewritePlayer(player, tag);
            TechJacketService.rewritePlayer(player.m_20148_(), tag);
        }
    }
}
