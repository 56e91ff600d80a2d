// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket): only what is called.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundSetCarriedItemPacket implements Packet<ServerGamePacketListener> {
    private final int slot;

    public ServerboundSetCarriedItemPacket(int slot) { this.slot = slot; }

    public int m_134498_() { return slot; }
}
