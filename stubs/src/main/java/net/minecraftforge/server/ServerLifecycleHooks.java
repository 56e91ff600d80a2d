// Stand-in for Forge 47 (net.minecraftforge.server.ServerLifecycleHooks): only what is called, plus the
// two hooks the server calls as it starts and stops (current server, server configs in the world folder).
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Called by the server before it loads its levels: loads <world>/serverconfig/*.toml (writing defaults when absent). */
    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, server.m_129843_(LevelResource.f_78182_).resolve("serverconfig"));
    }

    /** Called by the server once it has stopped. */
    public static void handleServerStopped(MinecraftServer server) {
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        currentServer = null;
    }
}
