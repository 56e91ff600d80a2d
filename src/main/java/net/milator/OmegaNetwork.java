/*
 * Builds the routes carried by a Forge network channel with two server-to-client messages. Frame
 * carries an owner, a mode, two flags and a list of points, and Sight carries an owner, a target
 * number, a tick count and a charging flag. init must run before any send; it registers Frame as
 * id 0 and Sight as id 1, and each encoder and decoder must keep the same field order. The server
 * sends through sync, sight or to, and the client hands each decoded message to OmegaClient on its
 * main thread.
 */
package net.milator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.OmegaClient;

public final class OmegaNetwork {
    /**
     * Client and server each accept only the version string "1", so a peer reporting any other
     * version fails the channel's check.
     */
    private static final SimpleChannel CH = NetworkRegistry.newSimpleChannel(new ResourceLocation("sbs", "omega"), () -> "1", "1"::equals, "1"::equals);

    public record Frame(UUID owner, int mode, boolean ended, boolean impact, List<Vec3> path) {}
    public record Sight(UUID owner, int target, int ticks, boolean charging) {}

    public static void init() {
        // Fields are written as owner, mode, ended, impact, point count, then three doubles per
        // point, and the decoder below must read them back in exactly this order.
        CH.messageBuilder(Frame.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder((m, b) -> {
            b.m_130077_(m.owner);
            // Only the low eight bits are written and the decoder reads them back unsigned, so
            // only modes 0 to 255 survive the trip.
            b.writeByte(m.mode);
            b.writeBoolean(m.ended);
            b.writeBoolean(m.impact);
            b.m_130130_(m.path.size());

            for (Vec3 p : m.path) {
                b.writeDouble(p.f_82479_);
                b.writeDouble(p.f_82480_);
                b.writeDouble(p.f_82481_);
            }
        }).decoder(b -> {
            UUID owner = b.m_130259_();
            int mode = b.readUnsignedByte();
            boolean ended = b.readBoolean();
            boolean impact = b.readBoolean();
            int count = b.m_130242_();
            // Modes above 2 and point counts outside 0 to 128 are rejected before any point is
            // read, which caps a frame at 128 points or 3072 bytes of doubles.
            if (mode > 2 || count < 0 || count > 128) throw new IllegalArgumentException("Omega path bounds");
            List<Vec3> path = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                Vec3 p = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                // A single non-finite coordinate fails the whole frame rather than dropping that
                // one point.
                if (!Double.isFinite(p.f_82479_) || !Double.isFinite(p.f_82480_) || !Double.isFinite(p.f_82481_)) {
                    throw new IllegalArgumentException("Omega coordinates");
                }
                path.add(p);
            }

            return new Frame(owner, mode, ended, impact, path);
        }).consumerMainThread((m, c) -> {
            // The lambda runs only on a client distribution, so a dedicated server never touches
            // OmegaClient, and the packet is marked handled either way.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> OmegaClient.frame(m));
            c.get().setPacketHandled(true);
        }).add();

        CH.messageBuilder(Sight.class, 1, NetworkDirection.PLAY_TO_CLIENT).encoder((m, b) -> {
            b.m_130077_(m.owner);
            b.writeInt(m.target);
            b.m_130130_(m.ticks);
            b.writeBoolean(m.charging);
        }).decoder(b -> new Sight(b.m_130259_(), b.readInt(), b.m_130242_(), b.readBoolean())).consumerMainThread((m, c) -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> OmegaClient.sight(m));
            c.get().setPacketHandled(true);
        }).add();
    }

    public static void sync(ServerPlayer p, Frame m) {
        // Goes to every client tracking p and to p itself, whereas to reaches only p.
        CH.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), m);
    }

    public static void sight(ServerPlayer p, Sight m) {
        CH.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), m);
    }

    public static void to(ServerPlayer p, Frame m) {
        CH.send(PacketDistributor.PLAYER.with(() -> p), m);
    }
}
