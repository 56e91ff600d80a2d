// Stand-in for Simple Voice Chat's Forge side (its mod, plug-in manager, voice server and Opus decoder): when the
// server starts it finds the plug-ins by @ForgeVoicechatPlugin in the loaded mods' classes, hands them the server
// API and then its events (microphone packets, disconnects, server stop); Opus is decoded for real by concentus.
package de.maxhenkel.voicechat;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import io.github.jaredmdobson.concentus.OpusException;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "voicechat")
public final class ForgeVoicechatMod {
    /** Voice Chat's audio format: 48 kHz mono, 20 ms frames; a packet holds at most 120 ms. */
    public static final int SAMPLE_RATE = 48_000;
    public static final int FRAME_SIZE = 960;
    private static final int MAX_FRAME = 5_760;

    private record Handler<T extends Event>(Class<T> type, Consumer<T> consumer, int priority) {
        void offer(Event event) {
            if (type.isInstance(event)) consumer.accept(type.cast(event));
        }
    }

    private static final List<Handler<?>> HANDLERS = new CopyOnWriteArrayList<>();
    private static final Set<Decoder> OPEN = ConcurrentHashMap.newKeySet();
    private static final VoicechatServerApi API = Decoder::new;
    private static boolean pluginsLoaded;

    private ForgeVoicechatMod() {}

    /** The voice server starts with the game server; the plug-ins are found and set up once per game. */
    @SubscribeEvent
    public static void serverStarted(ServerStartedEvent event) {
        loadPlugins();
    }

    private static synchronized void loadPlugins() {
        if (pluginsLoaded) return;
        pluginsLoaded = true;
        for (Class<?> type : ModLoader.annotated(ForgeVoicechatPlugin.class)) {
            if (!VoicechatPlugin.class.isAssignableFrom(type)) {
                System.err.println("[voicechat] " + type.getName() + " is annotated as a plug-in but is no VoicechatPlugin");
                continue;
            }
            VoicechatPlugin plugin;
            try {
                plugin = (VoicechatPlugin) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                System.err.println("[voicechat] could not load plug-in " + type.getName() + ": " + e);
                continue;
            }
            plugin.initialize(API);
            plugin.registerEvents(new EventRegistration() {
                @Override
                public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent, int priority) {
                    HANDLERS.add(new Handler<>(eventClass, onEvent, priority));
                    HANDLERS.sort(Comparator.comparingInt(handler -> -handler.priority()));
                }
            });
            System.out.println("[voicechat] loaded plug-in " + plugin.getPluginId());
        }
    }

    /** The voice server got a microphone packet (Opus audio) from the player's client; the plug-ins hear it. */
    public static void microphone(net.minecraft.server.level.ServerPlayer sender, byte[] opus, boolean whispering) {
        UUID id = sender.m_20148_();
        MicrophonePacket packet = new MicrophonePacket() {
            @Override public byte[] getOpusEncodedData() { return opus; }
            @Override public boolean isWhispering() { return whispering; }
        };
        // The stand-in's clients never switch their voice chat off, so a connection is never disabled.
        VoicechatConnection connection = new VoicechatConnection() {
            @Override public boolean isDisabled() { return false; }
            @Override public ServerPlayer getPlayer() { return () -> id; }
        };
        post(new MicrophonePacketEvent() {
            @Override public MicrophonePacket getPacket() { return packet; }
            @Override public VoicechatConnection getSenderConnection() { return connection; }
            @Override public boolean isCancelled() { return false; }
            @Override public VoicechatServerApi getVoicechat() { return API; }
        });
    }

    /** A player leaving the game leaves the voice server too. */
    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        post(new PlayerDisconnectedEvent() {
            @Override public UUID getPlayerUuid() { return id; }
            @Override public boolean isCancelled() { return false; }
            @Override public VoicechatServerApi getVoicechat() { return API; }
        });
    }

    /** The voice server closes as the game server stops. */
    @SubscribeEvent
    public static void serverStopping(ServerStoppingEvent event) {
        post(new VoicechatServerStoppedEvent() {
            @Override public boolean isCancelled() { return false; }
            @Override public VoicechatServerApi getVoicechat() { return API; }
        });
    }

    private static void post(Event event) {
        for (Handler<?> handler : HANDLERS) handler.offer(event);
    }

    /** How many decoders the plug-ins have made and not yet closed. */
    public static int openDecoders() {
        return OPEN.size();
    }

    /** A 48 kHz mono Opus decoder (concentus); null or empty data conceals a lost packet. */
    private static final class Decoder implements OpusDecoder {
        private final io.github.jaredmdobson.concentus.OpusDecoder opus;
        private boolean closed;

        Decoder() {
            try {
                opus = new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
            OPEN.add(this);
        }

        @Override
        public synchronized short[] decode(byte[] data) {
            if (closed) throw new IllegalStateException("The decoder is closed");
            short[] out = new short[MAX_FRAME];
            try {
                int samples = data == null || data.length == 0
                        ? opus.decode(null, 0, 0, out, 0, FRAME_SIZE, false)
                        : opus.decode(data, 0, data.length, out, 0, MAX_FRAME, false);
                return Arrays.copyOf(out, samples);
            } catch (OpusException e) {
                System.err.println("[voicechat] could not decode a packet: " + e.getMessage());
                return new short[0];
            }
        }

        @Override
        public synchronized void close() {
            closed = true;
            OPEN.remove(this);
        }
    }
}
