// Stand-in for Minecraft 1.20.1 (net.minecraft.network.Connection): only what is called.
// An in-memory connection: packets sent to it go to a receiver the embedding code may set; by default chat,
// action-bar and title text is printed to standard output.
package net.minecraft.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;

public class Connection {
    private Consumer<Packet<?>> receiver = this::print;
    private PacketListener packetListener;
    private boolean connected = true;

    public Connection() {}

    private void print(Packet<?> packet) {
        String who = packetListener instanceof net.minecraft.server.network.ServerGamePacketListenerImpl l && l.f_9743_ != null
                ? l.f_9743_.m_36316_().getName() : "?";
        if (packet instanceof ClientboundSystemChatPacket chat)
            System.out.println("[" + who + (chat.overlay() ? " action bar] " : " chat] ") + chat.content().getString());
        else if (packet instanceof ClientboundSetTitleTextPacket title) System.out.println("[" + who + " title] " + title.m_179392_().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket sub) System.out.println("[" + who + " subtitle] " + sub.m_179385_().getString());
    }

    public void setReceiver(Consumer<Packet<?>> receiver) { this.receiver = receiver; }

    public void m_9513_(PacketListener listener) { this.packetListener = listener; }
    public void m_9517_(Packet<?> packet) { if (connected) receiver.accept(packet); }
}
