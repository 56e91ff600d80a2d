/*
 * Registers one Forge channel with three main-thread messages: client input sent to the server,
 * and state and effect messages sent to clients. The server passes input with its sender to
 * ManchesterService.input, and the client passes State and Effect to ManchesterClient. init must
 * run before any send method, since the message types are registered there.
 */
package net.milator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.ManchesterClient;

public final class ManchesterNetwork {
    /**
     * Both version predicates accept only "1" from the other side.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "manchester"),
            () -> "1",
            value -> "1".equals(value),
            value -> "1".equals(value));

    public static void init() {
        // Discriminators 0 to 2 identify the messages, and each decoder must read fields in the
        // same order its encoder writes them.
        CHANNEL.messageBuilder(Input.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((message, buffer) -> {
                    // Forward and strafe travel as single bytes, so values outside -128..127 wrap
                    // on arrival.
                    buffer.writeByte(message.forward);
                    buffer.writeByte(message.strafe);
                    buffer.writeBoolean(message.resist);
                })
                .decoder(buffer -> new Input(buffer.readByte(), buffer.readByte(), buffer.readBoolean()))
                .consumerMainThread((message, context) -> {
                    var player = context.get().getSender();
                    // A null sender skips the input, but the packet is still marked handled.
                    if (player != null) {
                        ManchesterService.input(player, message.forward, message.strafe, message.resist);
                    }
                    context.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(State.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    buffer.writeByte(message.role);
                    buffer.writeByte(message.kind);
                    buffer.m_130130_(message.ticks);
                })
                .decoder(buffer -> new State(buffer.readByte(), buffer.readByte(), buffer.m_130242_()))
                .consumerMainThread((message, context) -> {
                    // The nested supplier runs only on the client dist, so ManchesterClient is
                    // never loaded on a dedicated server.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ManchesterClient.state(message));
                    context.get().setPacketHandled(true);
                })
                .add();

        CHANNEL.messageBuilder(Effect.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    buffer.writeInt(message.owner);
                    buffer.writeInt(message.target);
                    buffer.m_130070_(message.kind);
                    buffer.writeDouble(message.at.f_82479_);
                    buffer.writeDouble(message.at.f_82480_);
                    buffer.writeDouble(message.at.f_82481_);
                    buffer.m_130130_(message.ticks);
                })
                .decoder(buffer -> new Effect(buffer.readInt(), buffer.readInt(), buffer.m_130136_(24),
                        new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.m_130242_()))
                .consumerMainThread((message, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ManchesterClient.effect(message));
                    context.get().setPacketHandled(true);
                })
                .add();
    }

    public static void input(int forward, int strafe, boolean resist) {
        CHANNEL.sendToServer(new Input(forward, strafe, resist));
    }

    public static void state(ServerPlayer player, int role, int kind, int ticks) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new State(role, kind, ticks));
    }

    /**
     * Sends to one player only, with owner supplied by the caller.
     */
    public static void privateEffect(ServerPlayer player, int owner, int target, String kind, Vec3 at, int ticks) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Effect(owner, target, kind, at, ticks));
    }

    /**
     * Sends to all players within 64 blocks of at in the source's dimension, using the source's
     * entity id as owner.
     */
    public static void effect(ServerPlayer source, int target, String kind, Vec3 at, int ticks) {
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                at.f_82479_, at.f_82480_, at.f_82481_, 64D, source.m_9236_().m_46472_())), new Effect(source.m_19879_(), target, kind, at, ticks));
    }

    public record Input(int forward, int strafe, boolean resist) {
    }

    public record State(int role, int kind, int ticks) {
    }

    public record Effect(int owner, int target, String kind, Vec3 at, int ticks) {
    }
}
