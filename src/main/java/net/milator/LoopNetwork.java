/*
 * Defines the client-bound channel for the time-loop feature and the server-side helpers that send
 * on it. init registers two message types and must run before any send. State carries a player's
 * UUID with a tag of loop state, and Effect carries a visual of a given kind between two points.
 * Both handlers run on the client's main thread and pass the packet to LoopClient only on the
 * client distribution. sync, to and effect choose the recipients: tracking players plus the
 * subject, one named receiver, or everyone near a given player.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.LoopClient;

public final class LoopNetwork {
    /**
     * Client and server each accept only the version string "1", so a peer reporting any other
     * version does not match.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "time_loop"),
            () -> "1",
            version -> "1".equals(version),
            version -> "1".equals(version));

    public record State(UUID player, CompoundTag data) {
    }

    public record Effect(int kind, Vec3 start, Vec3 end, int duration) {
    }

    public static void init() {
        // Discriminators 0 and 1 identify the two messages, and the field order in each encoder
        // must match its decoder.
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.m_130077_(packet.player);
                    buffer.m_130079_(packet.data);
                })
                .decoder(buffer -> new State(buffer.m_130259_(), buffer.m_130260_()))
                .consumerMainThread((packet, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LoopClient.state(packet));
                    context.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(Effect.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.writeByte(packet.kind);
                    for (var point : new Vec3[] { packet.start, packet.end }) {
                        buffer.writeDouble(point.f_82479_);
                        buffer.writeDouble(point.f_82480_);
                        buffer.writeDouble(point.f_82481_);
                    }
                    buffer.m_130130_(packet.duration);
                })
                .decoder(buffer -> {
                    int kind = buffer.readUnsignedByte();
                    Vec3 start = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                    Vec3 end = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                    int duration = buffer.m_130242_();
                    // Decoded effects are bounded: kind 0 to 5 (an unsigned byte is never
                    // negative), duration 1 to 80, finite coordinates, and endpoints at most 128
                    // blocks apart (16,384 is 128 squared). Anything else throws instead of
                    // producing a packet.
                    if (kind > 5 || duration < 1 || duration > 80
                            || !Double.isFinite(start.m_82556_() + end.m_82556_())
                            || start.m_82557_(end) > 16_384)
                        throw new IllegalArgumentException("Loop visual bounds");
                    return new Effect(kind, start, end, duration);
                })
                .consumerMainThread((packet, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LoopClient.effect(packet));
                    context.get().setPacketHandled(true);
                })
                .add();
    }

    static void sync(ServerPlayer player, CompoundTag data) {
        // Reaches every player tracking the subject as well as the subject itself.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new State(player.m_20148_(), data));
    }

    static void to(ServerPlayer receiver, ServerPlayer subject, CompoundTag data) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> receiver), new State(subject.m_20148_(), data));
    }

    static void effect(ServerPlayer player, int kind, Vec3 start, Vec3 end, int duration) {
        // Recipients are players within 80 blocks of the given player in its dimension, regardless
        // of where start and end lie.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                80,
                player.m_9236_().m_46472_())), new Effect(kind, start, end, duration));
    }
}
