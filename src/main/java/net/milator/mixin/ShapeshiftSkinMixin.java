/*
 * On the client, replaces a player list entry's skin and model name with those of an active
 * shapeshift face, and hides the cape and elytra texture while any face is active. Faces are
 * looked up by the profile UUID in a fixed order: ClayfaceClient, then LokiClient, then
 * ShapeshiftClient. The first non-null face wins. With no face, each getter runs unchanged.
 */
package net.milator.mixin;

import java.util.UUID;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.ResourceLocation;
import net.milator.client.ClayfaceClient;
import net.milator.client.LokiClient;
import net.milator.client.ShapeshiftClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PlayerInfo.class, remap = false)
public abstract class ShapeshiftSkinMixin {

    @Inject(method = {"getSkinLocation", "m_105337_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzSkin(CallbackInfoReturnable<ResourceLocation> callback) {
        // The profile UUID is the single key used to query all three face stores.
        UUID id = ((PlayerInfo) (Object) this).m_105312_().getId();
        ShapeshiftClient.Face face = ClayfaceClient.face(id);
        if (face == null) face = LokiClient.face(id);
        if (face == null) face = ShapeshiftClient.face(id);
        // The cancel happens only when a face exists, so entries without a disguise keep their
        // normal skin.
        if (face != null) callback.setReturnValue(face.skin);
    }

    @Inject(method = {"getModelName", "m_105336_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void skipzModel(CallbackInfoReturnable<String> callback) {
        UUID id = ((PlayerInfo) (Object) this).m_105312_().getId();
        ShapeshiftClient.Face face = ClayfaceClient.face(id);
        if (face == null) face = LokiClient.face(id);
        if (face == null) face = ShapeshiftClient.face(id);
        // The model name comes from the same face that supplies the skin, so the two always match.
        if (face != null) callback.setReturnValue(face.model);
    }

    @Inject(method = {"getCapeLocation", "m_105338_", "getElytraLocation", "m_105339_"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void skipzHideOriginalCape(CallbackInfoReturnable<ResourceLocation> callback) {
        // A null return removes the cape and elytra texture whenever any of the three stores holds
        // a face. Order does not matter for this yes-or-no test.
        if (ClayfaceClient.face(((PlayerInfo) (Object) this).m_105312_().getId()) != null || LokiClient.face(((PlayerInfo) (Object) this).m_105312_().getId()) != null ||
                        ShapeshiftClient.face(((PlayerInfo) (Object) this).m_105312_().getId()) != null)
            callback.setReturnValue(null);
    }
}
