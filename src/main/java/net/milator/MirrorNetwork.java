/*
 * Carries ray visuals from the server to nearby clients over one versioned channel. ray() builds a
 * Ray and sends it to players near its start. The encoder and decoder handle the same field order,
 * and the client handler passes the decoded ray to MirrorClient.ray. init() registers the message
 * and must run before any send.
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
import net.milator.client.MirrorClient;

public final class MirrorNetwork {
    /**
     * Both sides must report and accept version 1 for the channel to match.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("sbs", "mirror_master"), () -> "1", "1"::equals, "1"::equals);

    public record Ray(Vec3 start, Vec3 end, int kind) {}

    public static void init() {
        CHANNEL.messageBuilder(Ray.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((message, buffer) -> {
                // Writes start x, y, z, then end x, y, z, then kind as a single byte. The decoder
                // must read in exactly this order.
                for (Vec3 point : new Vec3[]{message.start, message.end}) { buffer.writeDouble(point.f_82479_); buffer.writeDouble(point.f_82480_); buffer.writeDouble(point.f_82481_); }
                buffer.writeByte(message.kind);
            })
            .decoder(buffer -> {
                Vec3 start = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                Vec3 end = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                int kind = buffer.readUnsignedByte();
                // readUnsignedByte keeps kind within 0 to 255, and this check then rejects
                // anything above 2. A NaN or infinity in either point makes the sum non-finite and
                // is rejected, as is an m_82557_ above 9216.
                if (!Double.isFinite(start.m_82556_() + end.m_82556_()) || start.m_82557_(end) > 9216D || kind > 2)
                    throw new IllegalArgumentException("Mirror ray bounds");
                return new Ray(start, end, kind);
            })
            .consumerMainThread((message, context) -> {
                // unsafeRunWhenOn keeps the client-only MirrorClient call from running on a
                // dedicated server.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MirrorClient.ray(message));
                context.get().setPacketHandled(true);
            })
            .add();
    }

    static void ray(ServerPlayer player, Vec3 start, Vec3 end, int kind) {
        // Only players within 96 of start, in the sending player's own dimension, receive the ray.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
            start.f_82479_, start.f_82480_, start.f_82481_, 96D, player.m_9236_().m_46472_())),
            new Ray(start, end, kind));
    }
}
