// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.Packet): only what is called.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
