/*
 * Sends Negative state and visual effects from the server to clients over one versioned Forge
 * channel. init() registers two client-bound message types whose encoders and decoders mirror each
 * other. Each handler runs on the main thread and forwards to NegativeClient only on the client
 * side. The three senders choose recipients differently: the owner plus everyone tracking the
 * owner, one chosen player, or players near the effect's start point.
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
import net.milator.client.NegativeClient;

public final class NegativeNetwork {
    /**
     * Both sides accept only an exact "1", so a peer with any other version string is refused.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("sbs", "negative_man"), () -> "1", version -> "1".equals(version), version -> "1".equals(version));
    public record State(UUID player, CompoundTag data) {}
    public record Effect(int owner, int target, String kind, Vec3 start, Vec3 end, int ticks) {}

    public static void init() {
        // State uses discriminator 0 and Effect uses 1, and both ends must agree on these ids.
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.m_130077_(packet.player);
                    buffer.m_130079_(packet.data);
                })
                .decoder(buffer -> new State(buffer.m_130259_(), buffer.m_130260_()))
                .consumerMainThread((packet, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NegativeClient.state(packet));
                    context.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Effect.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((packet, buffer) -> {
                    buffer.writeInt(packet.owner);
                    buffer.writeInt(packet.target);
                    buffer.m_130070_(packet.kind);
                    buffer.writeDouble(packet.start.f_82479_);
                    buffer.writeDouble(packet.start.f_82480_);
                    buffer.writeDouble(packet.start.f_82481_);
                    buffer.writeDouble(packet.end.f_82479_);
                    buffer.writeDouble(packet.end.f_82480_);
                    buffer.writeDouble(packet.end.f_82481_);
                    buffer.m_130130_(packet.ticks);
                })
                .decoder(buffer -> new Effect(buffer.readInt(), buffer.readInt(), buffer.m_130136_(24), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.m_130242_()))
                .consumerMainThread((packet, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NegativeClient.effect(packet));
                    context.get().setPacketHandled(true);
                }).add();
    }

    public static void state(ServerPlayer owner, CompoundTag data) {
        // The State is tagged with the owner's UUID because the recipients include other players
        // tracking the owner as well as the owner.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner), new State(owner.m_20148_(), data));
    }

    public static void to(ServerPlayer target, ServerPlayer owner, CompoundTag data) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new State(owner.m_20148_(), data));
    }

    public static void effect(ServerPlayer owner, int target, String kind, Vec3 start, Vec3 end, int ticks) {
        // Recipients are chosen around the start point only, with radius argument 72.0 and the
        // owner's level key, so a viewer near the end point but far from the start gets nothing.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(start.f_82479_, start.f_82480_, start.f_82481_, 72.0, owner.m_9236_().m_46472_())), new Effect(owner.m_19879_(), target, kind, start, end, ticks));
    }
}
