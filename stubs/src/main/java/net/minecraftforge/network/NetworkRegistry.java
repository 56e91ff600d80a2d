// Stand-in for Forge 47 (net.minecraftforge.network.NetworkRegistry): only what is called.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();
    private static volatile boolean lock;

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion, Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        if (lock) throw new IllegalArgumentException("Registration of network channels is locked: " + name);
        String version = networkProtocolVersion.get();
        // Here the accepted-version predicates are tested once, against the channel's own version;
        // Forge keeps them to check the remote side's version when a connection is made.
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version))
            throw new IllegalStateException("Channel " + name + " rejects its own protocol version " + version);
        SimpleChannel channel = new SimpleChannel(name, version);
        if (CHANNELS.putIfAbsent(name, channel) != null) throw new IllegalArgumentException("Network channel [" + name + "] already registered.");
        return channel;
    }

    /** Called once mods are constructed; no channel can be made afterwards. */
    public static void lock() { lock = true; }

    public static SimpleChannel findChannel(ResourceLocation name) { return CHANNELS.get(name); }
}
