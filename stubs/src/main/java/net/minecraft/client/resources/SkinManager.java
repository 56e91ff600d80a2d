// Stand-in for Minecraft 1.20.1 (net.minecraft.client.resources.SkinManager): only what is called.
// Skins are never downloaded here, so the callback is not called.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    public void m_118817_(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) {
    }

    public interface SkinTextureCallback {
        void m_118856_(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture);
    }
}
