/*
 * Defines a client-bound channel with two messages: Status carries an entity's chill, frozen, form
 * and casting values, and Frame carries an effect kind, two points and a duration. init must run
 * before status or effect sends anything. Each decoder checks bounds and throws on bad data, so a
 * message that fails reaches no handler. Handlers run on the main thread and pass the message on
 * to IcemanClient only on the client side.
 */
package net.milator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.IcemanClient;

public final class IcemanNetwork {
    /**
     * Both sides use the version "1" and accept only "1", so a peer with any other value fails the
     * channel check.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "iceman"), () -> "1", "1"::equals, "1"::equals);

    public static void init() {
        // Fields are written in the same order the decoder reads them back, with chill, frozen and
        // casting in the m_130130_ / m_130242_ pair.
        CHANNEL.messageBuilder(Status.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((msg, buf) -> { buf.writeInt(msg.entity); buf.m_130130_(msg.chill); buf.m_130130_(msg.frozen); buf.writeBoolean(msg.form); buf.m_130130_(msg.casting); })
                .decoder(buf -> {
                    Status msg = new Status(buf.readInt(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.m_130242_());
                    // These limits match the clamping in status(), so any message built through
                    // status() passes this check.
                    if (msg.entity < 0 || msg.chill < 0 || msg.chill > 100 || msg.frozen < 0 || msg.frozen > 160 || msg.casting < 0 || msg.casting > 12)
                        throw new IllegalArgumentException("Ice state bounds");
                    return msg;
                }).consumerMainThread((msg, ctx) -> {
                    // The inner supplier runs only on the client, so IcemanClient is not touched
                    // on a dedicated server.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> IcemanClient.status(msg));
                    ctx.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Frame.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((msg, buf) -> { buf.writeByte(msg.kind); for (Vec3 v : new Vec3[]{ msg.from, msg.to }) { buf.writeDouble(v.f_82479_); buf.writeDouble(v.f_82480_); buf.writeDouble(v.f_82481_); } buf.m_130130_(msg.ticks); })
                .decoder(buf -> {
                    // kind is read as an unsigned byte, giving 0 to 255 before the check below
                    // cuts it to at most 8.
                    Frame msg = new Frame(buf.readUnsignedByte(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                            new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.m_130242_());
                    // ticks must be 1 to 240, both points must give finite values, and the
                    // m_82557_ measure between them must not exceed 4096.
                    if (msg.kind > 8 || msg.ticks < 1 || msg.ticks > 240 || !Double.isFinite(msg.from.m_82556_() + msg.to.m_82556_()) || msg.from.m_82557_(msg.to) > 4096)
                        throw new IllegalArgumentException("Ice frame bounds");
                    return msg;
                }).consumerMainThread((msg, ctx) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> IcemanClient.frame(msg));
                    ctx.get().setPacketHandled(true);
                }).add();
    }

    static void status(LivingEntity entity, int chill, int frozen, boolean form, int casting) {
        // Values are clamped before sending, for example chill 150 goes out as 100 and casting -3
        // as 0.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new Status(entity.m_19879_(), Math.max(0, Math.min(100, chill)), Math.max(0, Math.min(160, frozen)), form, Math.max(0, Math.min(12, casting))));
    }

    static void effect(ServerPlayer player, int kind, Vec3 from, Vec3 to, int ticks) {
        // Goes to the player and to every client tracking that player.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new Frame(kind, from, to, ticks));
    }

    public record Status(int entity, int chill, int frozen, boolean form, int casting) {}
    public record Frame(int kind, Vec3 from, Vec3 to, int ticks) {}
}
