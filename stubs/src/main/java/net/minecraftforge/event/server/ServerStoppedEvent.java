// Stand-in for Forge 47 (net.minecraftforge.event.server.ServerStoppedEvent): only what sbs calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
