// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ServerboundChatCommandPacket): only what is called.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The command text only; the stand-in carries no signatures. */
public record ServerboundChatCommandPacket(String f_237922_) implements Packet<ServerGamePacketListener> {
}
