/*
 * Sets up a client-bound channel that carries two messages: State, a player's UUID with an NBT
 * payload, and Fx, a visual effect with two endpoints and a duration. init registers an encoder
 * and a decoder for each message, and each pair must write and read the fields in the same order.
 * The send helpers pick the recipients. Handlers run on the main thread and forward to
 * ZatannaClient only on the client dist.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.ZatannaClient;

public final class ZatannaNetwork {
    /**
     * Both sides report and accept only protocol version "1", so a peer with any other version
     * fails the channel check.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("sbs", "zatanna"),
        () -> "1",
        "1"::equals,
        "1"::equals
    );

    public record State(UUID player, CompoundTag data) { }
    public record Fx(int owner, int target, String kind, Vec3 from, Vec3 to, int ticks) { }

    /**
     * Writes x, y and z as three doubles, 24 bytes in all, and the reader below reads them back in
     * the same order.
     */
    static void vector(FriendlyByteBuf buffer, Vec3 vector) {
        buffer.writeDouble(vector.f_82479_);
        buffer.writeDouble(vector.f_82480_);
        buffer.writeDouble(vector.f_82481_);
    }

    static Vec3 vector(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * Must run before any send helper is used, since a message is unknown to the channel until it
     * is registered here. Discriminators 0 and 1 mark State and Fx on the wire.
     */
    public static void init() {
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((message, buffer) -> {
                buffer.m_130077_(message.player);
                buffer.m_130079_(message.data);
            })
            .decoder(buffer -> new State(buffer.m_130259_(), buffer.m_130260_()))
            .consumerMainThread((message, context) -> {
                // The nested supplier keeps the ZatannaClient call from running on a dedicated
                // server, where the call is skipped but the packet is still marked handled.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ZatannaClient.state(message));
                context.get().setPacketHandled(true);
            }).add();
        CHANNEL.messageBuilder(Fx.class, 1, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((message, buffer) -> {
                buffer.writeInt(message.owner);
                buffer.writeInt(message.target);
                // The kind string is capped at 24 characters on write, and the decoder reads it
                // with the same cap.
                buffer.m_130072_(message.kind, 24);
                vector(buffer, message.from);
                vector(buffer, message.to);
                buffer.m_130130_(message.ticks);
            })
            .decoder(buffer -> new Fx(buffer.readInt(), buffer.readInt(), buffer.m_130136_(24),
                ZatannaNetwork.vector(buffer), ZatannaNetwork.vector(buffer), buffer.m_130242_()))
            .consumerMainThread((message, context) -> {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ZatannaClient.effect(message));
                context.get().setPacketHandled(true);
            }).add();
    }

    public static void state(ServerPlayer subject, CompoundTag data) {
        // Goes to the subject and to every client tracking it, so the player and anyone watching
        // get the same state.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> subject), new State(subject.m_20148_(), data));
    }

    public static void to(ServerPlayer recipient, ServerPlayer subject, CompoundTag data) {
        // Sends the subject's state to the one recipient only, unlike the tracking broadcast
        // above.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), new State(subject.m_20148_(), data));
    }

    /**
     * Reaches players within 80 blocks of from in the owner's dimension. The owner is sent as its
     * numeric entity id, not its UUID.
     */
    public static void fx(ServerPlayer owner, int target, String kind, Vec3 from, Vec3 to, int ticks) {
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                from.f_82479_, from.f_82480_, from.f_82481_, 80.0D, owner.m_9236_().m_46472_())),
            new Fx(owner.m_19879_(), target, kind, from, to, ticks));
    }
}
