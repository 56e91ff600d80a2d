// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket): only what is called.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetCarriedItemPacket implements Packet<ClientGamePacketListener> {
    private final int slot;

    public ClientboundSetCarriedItemPacket(int slot) { this.slot = slot; }

}
