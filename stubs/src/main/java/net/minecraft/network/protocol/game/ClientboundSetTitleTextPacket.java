// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket): only what is called.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitleTextPacket implements Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetTitleTextPacket(Component text) { this.text = text; }

    public Component m_179392_() { return text; }
}
