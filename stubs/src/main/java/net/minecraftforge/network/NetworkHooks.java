// Stand-in for Forge 47 (net.minecraftforge.network.NetworkHooks): only what is called.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class NetworkHooks {
    /** Client and server share the JVM's entities here, so no spawn packet is built. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) { return null; }
}
