// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.PlayerInfo): only what is called.
// The getters ShapeshiftSkinMixin injects into are here; no skins are downloaded, so skins are the default ones.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    private ResourceLocation skinLocation;
    private ResourceLocation capeLocation;
    private ResourceLocation elytraLocation;
    private String skinModel;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
    }

    public GameProfile m_105312_() {
        return profile;
    }

    /**
     * Always survival here, as nothing sets it, unlike the game, where the server updates it.
     */
    public GameType m_105325_() {
        return gameMode;
    }

    public String m_105336_() {
        return skinModel == null ? DefaultPlayerSkin.m_118629_(profile.getId()) : skinModel;
    }

    public ResourceLocation m_105337_() {
        return skinLocation == null ? DefaultPlayerSkin.m_118627_(profile.getId()) : skinLocation;
    }

    public ResourceLocation m_105338_() {
        return capeLocation;
    }

    public ResourceLocation m_105339_() {
        return elytraLocation;
    }
}
