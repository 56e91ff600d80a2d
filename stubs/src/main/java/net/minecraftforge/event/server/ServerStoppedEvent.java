// Stand-in for Forge 47 (net.minecraftforge.event.server.ServerStoppedEvent): only what is called.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
