// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.ClientPacketListener): only what is called.
// Keeps the tab list by UUID; there is no network: packets go to whatever the runtime connects it to (the integrated server).
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;

public class ClientPacketListener {
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private java.util.function.Consumer<Packet<?>> server = packet -> {};

    public ClientPacketListener(GameProfile localGameProfile) {
        this.localGameProfile = localGameProfile;
    }

    public GameProfile m_105144_() {
        return localGameProfile;
    }

    public PlayerInfo m_104949_(UUID uuid) {
        return playerInfoMap.get(uuid);
    }

    public void addPlayerInfo(PlayerInfo info) {
        playerInfoMap.put(info.m_105312_().getId(), info);
    }

    /** Stand-in helper: the runtime hands packets sent here to the server's listener for this player. */
    public void connect(java.util.function.Consumer<Packet<?>> server) {
        this.server = server;
    }

    /** send: hands the packet to the server. */
    public void m_104955_(Packet<?> packet) {
        server.accept(packet);
    }

    /** sendCommand: runs the command on the server as this player, as typing "/command" does. */
    public void m_246623_(String command) {
        m_104955_(new ServerboundChatCommandPacket(command));
    }
}
