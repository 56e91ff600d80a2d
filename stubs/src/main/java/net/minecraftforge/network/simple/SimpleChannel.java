// Stand-in for Forge 47 (net.minecraftforge.network.simple.SimpleChannel): keeps message types by id;
// send() encodes a message, decodes it again and hands it to the other side in this JVM.
package net.minecraftforge.network.simple;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final String version;
    private final Map<Integer, MessageType<?>> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, MessageType<?>> byClass = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public ResourceLocation getName() { return name; }

    public String getVersion() { return version; }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, Optional.of(direction));
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer, Optional<NetworkDirection> direction) {
        MessageType<M> t = new MessageType<>(index, messageType, encoder, decoder, messageConsumer, direction);
        if (byId.putIfAbsent(index, t) != null) throw new IllegalArgumentException("Duplicate message id " + index + " on channel " + name);
        byClass.put(messageType, t);
    }

    /** Sends to the server (from this JVM's client). */
    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, LocalConnection.clientPlayerOnServer.get());
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        List<ServerPlayer> players = target.players();
        // Forge sends to every target player's connection; here the message is delivered at most
        // once, to this JVM's client, and only when some target player is that client, so other
        // players get nothing.
        for (ServerPlayer p : players) {
            if (p != null && LocalConnection.isLocalClient.test(p)) {
                deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        MessageType<M> t = (MessageType<M>) byClass.get(message.getClass());
        if (t == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        if (t.direction.isPresent() && t.direction.get() != direction)
            throw new IllegalStateException("Message " + message.getClass().getName() + " is registered for " + t.direction.get() + ", sent as " + direction);
        // Forge sends over the client's connection; here the message is dropped without error when
        // no server-side player stands for the local client.
        if (direction == NetworkDirection.PLAY_TO_SERVER && sender == null) return;
        FriendlyByteBuf buf = new FriendlyByteBuf();
        if (t.encoder != null) t.encoder.accept(message, buf);
        M decoded = t.decoder != null ? t.decoder.apply(buf) : message;
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        if (t.consumer != null) t.consumer.accept(decoded, () -> context);
    }

    private record MessageType<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                  BiConsumer<M, Supplier<NetworkEvent.Context>> consumer, Optional<NetworkDirection> direction) {}

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final Optional<NetworkDirection> direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, Optional<NetworkDirection> direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /**
         * Forge runs this consumer on the network thread once the packet arrives; here it runs at
         * once, inside the send call, on the sending thread.
         */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        /** The handler runs on the receiving side's main thread, and the packet counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> {
                NetworkEvent.Context c = ctx.get();
                c.enqueueWork(() -> handler.accept(msg, ctx));
                c.setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            channel.registerMessage(id, type, encoder, decoder, consumer, direction);
        }
    }
}
