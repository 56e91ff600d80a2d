// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ServerboundPickItemPacket): only what is called.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundPickItemPacket implements Packet<ServerGamePacketListener> {
    private final int slot;

    public ServerboundPickItemPacket(int slot) { this.slot = slot; }

}
