// Stand-in for Minecraft 1.20.1 (net.minecraft.network.PacketListener): only what is called.
package net.minecraft.network;

public interface PacketListener {
}
