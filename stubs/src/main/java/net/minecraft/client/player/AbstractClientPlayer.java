// Stand-in for Minecraft 1.20.1 (net.minecraft.client.player.AbstractClientPlayer): only what is called.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.common.MinecraftForge;

public abstract class AbstractClientPlayer extends Player {
    private PlayerInfo playerInfo;
    public final ClientLevel f_108545_;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Starts at the origin with yaw 0; the game's constructor uses the level's shared spawn
        // position and angle.
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_108545_ = level;
    }

    protected PlayerInfo m_108558_() {
        if (playerInfo == null) {
            ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
            if (connection != null) playerInfo = connection.m_104949_(m_20148_());
        }
        return playerInfo;
    }

    @Override
    public boolean m_5833_() {
        PlayerInfo info = m_108558_();
        return info != null && info.m_105325_() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        PlayerInfo info = m_108558_();
        return info != null && info.m_105325_() == GameType.CREATIVE;
    }

    /** getFieldOfViewModifier: 1.1 while flying (scaled by the FOV-effects option), then Forge's ComputeFovModifierEvent decides. */
    public float m_108565_() {
        // Only flying counts here; the game also scales by movement speed and narrows the view for
        // bows and spyglasses.
        float modifier = m_150110_().f_35935_ ? 1.1F : 1.0F;
        modifier = net.minecraft.util.Mth.m_14179_(Minecraft.m_91087_().f_91066_.m_231925_().m_231551_().floatValue(), 1.0F, modifier);
        ComputeFovModifierEvent event = new ComputeFovModifierEvent(this, modifier);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getNewFovModifier();
    }

    public ResourceLocation m_108560_() {
        PlayerInfo info = m_108558_();
        return info == null ? DefaultPlayerSkin.m_118627_(m_20148_()) : info.m_105337_();
    }

    public String m_108564_() {
        PlayerInfo info = m_108558_();
        return info == null ? DefaultPlayerSkin.m_118629_(m_20148_()) : info.m_105336_();
    }
}
