// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ServerGamePacketListener): only what is called.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}
