// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ServerboundClientCommandPacket): the client's
// respawn request (the death screen's button) and stats request.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundClientCommandPacket(Action action) implements Packet<ServerGamePacketListener> {
    public enum Action { PERFORM_RESPAWN, REQUEST_STATS }
}
