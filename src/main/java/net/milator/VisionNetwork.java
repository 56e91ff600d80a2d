/*
 * Defines a server-to-client channel carrying two messages: State, an owner's UUID with a compound
 * tag, and Fx, a short visual effect between two points. init registers both types on the channel.
 * The three senders build a message from a player and target either that player plus everyone
 * tracking them, or one chosen player. Handling runs on the main thread and only on the client
 * side, handing the message to VisionClient.
 */
package net.milator;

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
import net.milator.client.VisionClient;

public final class VisionNetwork {
    /**
     * Both sides report version "1" and accept only "1", so a peer with any other version string
     * is refused.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("sbs", "vision"),
            () -> "1", "1"::equals, "1"::equals);
    public record State(java.util.UUID owner, CompoundTag data) {}
    public record Fx(java.util.UUID owner, int kind, Vec3 from, Vec3 to, int ticks) {}
    public static void init() {
        // Ids 0 and 1 identify the two message types on the wire and must match on both ends.
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> { buffer.m_130077_(message.owner); buffer.m_130079_(message.data); })
                .decoder(buffer -> new State(buffer.m_130259_(), buffer.m_130260_()))
                .consumerMainThread((message, context) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VisionClient.state(message)); context.get().setPacketHandled(true); })
                .add();
        CHANNEL.messageBuilder(Fx.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    // Field order must match the decoder: owner UUID, one byte for kind, from then
                    // to as three doubles each, then ticks.
                    buffer.m_130077_(message.owner); buffer.writeByte(message.kind);
                    for (Vec3 point : new Vec3[]{message.from, message.to}) { buffer.writeDouble(point.f_82479_); buffer.writeDouble(point.f_82480_); buffer.writeDouble(point.f_82481_); }
                    buffer.m_130130_(message.ticks);
                })
                .decoder(buffer -> {
                    java.util.UUID owner = buffer.m_130259_(); int kind = buffer.readUnsignedByte();
                    Vec3 from = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                    Vec3 to = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                    int ticks = buffer.m_130242_();
                    // Effects are rejected by throwing when kind is above 5, ticks fall outside 1
                    // to 80, any coordinate is non-finite, or the squared distance exceeds 4900
                    // (70 units); from (0,0,0) to (60,40,0) gives 3600 + 1600 = 5200 and fails.
                    if (kind > 5 || ticks < 1 || ticks > 80 || !Double.isFinite(from.m_82556_() + to.m_82556_()) || from.m_82557_(to) > 4900) throw new IllegalArgumentException("Vision visual bounds");
                    return new Fx(owner, kind, from, to, ticks);
                })
                .consumerMainThread((message, context) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VisionClient.effect(message)); context.get().setPacketHandled(true); })
                .add();
    }
    public static void state(ServerPlayer player, CompoundTag tag) { CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new State(player.m_20148_(), tag)); }
    /**
     * Sends to the target player only, but the message carries the owner's UUID rather than the
     * target's.
     */
    public static void to(ServerPlayer target, ServerPlayer owner, CompoundTag tag) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new State(owner.m_20148_(), tag)); }
    /**
     * No bounds are checked when sending; only the client-side decoder applies them.
     */
    public static void effect(ServerPlayer player, int kind, Vec3 from, Vec3 to, int ticks) { CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new Fx(player.m_20148_(), kind, from, to, ticks)); }
}
