// Stand-in for Minecraft 1.20.1 (net.minecraft.client.server.IntegratedServer): only what is called.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

public abstract class IntegratedServer extends MinecraftServer {
    protected IntegratedServer(Path worldDirectory, RegistryAccess.Frozen registries) {
        super(worldDirectory, registries);
    }
}
