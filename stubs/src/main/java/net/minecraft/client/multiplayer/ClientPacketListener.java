// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.ClientPacketListener): only what sbs calls.
// Keeps the tab list by UUID; there is no network, so commands and packets go nowhere.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class ClientPacketListener {
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();

    public ClientPacketListener(GameProfile localGameProfile) {
        this.localGameProfile = localGameProfile;
    }

    public GameProfile m_105144_() {
        return localGameProfile;
    }

    public Collection<PlayerInfo> m_105142_() {
        return playerInfoMap.values();
    }

    public PlayerInfo m_104949_(UUID uuid) {
        return playerInfoMap.get(uuid);
    }

    public void addPlayerInfo(PlayerInfo info) {
        playerInfoMap.put(info.m_105312_().getId(), info);
    }

    public void m_246623_(String command) {
    }
}
