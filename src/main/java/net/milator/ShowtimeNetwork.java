/*
 * Sends one-way visual "frames" from the server to clients over the "sbs:showtime" channel, which
 * requires protocol "1" on both sides. effect stamps the source player's UUID on a Frame and sends
 * it to everyone tracking that player and to the player. Clients decode and bounds-check the
 * frame, then hand it to ShowtimeClient on the main thread. init must register the message before
 * effect is called.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.ShowtimeClient;

public final class ShowtimeNetwork {
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "showtime"), () -> "1", "1"::equals, "1"::equals);

    /**
     * kind travels as one byte and must be 0–9 on arrival, and ticks must be 1–240.
     */
    public record Frame(UUID owner, int kind, Vec3 from, Vec3 to, int ticks, int color) {}

    public static void init() {
        CHANNEL.messageBuilder(Frame.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    buffer.m_130077_(message.owner);
                    buffer.writeByte(message.kind);
                    for (var point : new Vec3[]{message.from, message.to}) {
                        buffer.writeDouble(point.f_82479_);
                        buffer.writeDouble(point.f_82480_);
                        buffer.writeDouble(point.f_82481_);
                    }
                    buffer.m_130130_(message.ticks);
                    buffer.writeInt(message.color);
                }).decoder(buffer -> {
                    var owner = buffer.m_130259_();
                    var kind = buffer.readUnsignedByte();
                    var from = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                    var to = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                    var ticks = buffer.m_130242_();
                    var color = buffer.readInt();
                    // Rejects bad frames while decoding. A NaN or infinite coordinate makes the
                    // summed squared lengths non-finite. 4096 is 64 squared, so endpoints more
                    // than 64 blocks apart fail: (0,0,0) to (70,0,0) gives 4900.
                    if (kind > 9 || ticks < 1 || ticks > 240
                            || !Double.isFinite(from.m_82556_() + to.m_82556_()) || from.m_82557_(to) > 4096) {
                        throw new IllegalArgumentException("Showtime frame bounds");
                    }
                    return new Frame(owner, kind, from, to, ticks, color);
                }).consumerMainThread((message, context) -> {
                    // The client handler is only resolved on the client side, so dedicated servers
                    // never load ShowtimeClient.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShowtimeClient.frame(message));
                    context.get().setPacketHandled(true);
                }).add();
    }

    public static void effect(ServerPlayer source, int kind, Vec3 from, Vec3 to, int ticks, int color) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> source),
                new Frame(source.m_20148_(), kind, from, to, ticks, color));
    }
}
