/*
 * Registers and sends two server-to-client packets for the plastic power: a full state tag owned
 * by a player, and a short visual effect between two points. init must run before any send so both
 * message ids exist on the channel. The State handler and the Fx handler each hand the decoded
 * record to PlasticClient on the main thread, and only on the client distribution. Effects are
 * range-checked while decoding, so a packet outside the limits is rejected before any client code
 * sees it.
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
import net.milator.client.PlasticClient;

public final class PlasticNetwork {
    /**
     * Owner id plus an opaque tag that the client applies as that player's state.
     */
    public record State(UUID owner, CompoundTag data) { }
    /**
     * kind selects the visual, from and to are its endpoints in world space, and ticks is its
     * lifetime.
     */
    public record Fx(UUID owner, int kind, Vec3 from, Vec3 to, int ticks) { }

    /**
     * Both sides advertise "1" and accept only exactly "1", so a client and server whose channel
     * versions differ refuse to connect on this channel.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("sbs", "plastic_man"),
            () -> "1", "1"::equals, "1"::equals);

    public static void init() {
        // Id 0; the encoder writes owner then tag, and the decoder must read them in the same
        // order.
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder((packet, output) -> {
            output.m_130077_(packet.owner);
            output.m_130079_(packet.data);
        }).decoder(input -> new State(input.m_130259_(), input.m_130260_()))
                .consumerMainThread((packet, context) -> {
                    // The double lambda keeps PlasticClient from being referenced unless running
                    // on the client distribution, so a dedicated server never loads it.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PlasticClient.state(packet));
                    context.get().setPacketHandled(true);
                }).add();
        // Id 1; writeByte keeps only the low 8 bits of kind, so the decoder's 0..2 check sees the
        // truncated value.
        CHANNEL.messageBuilder(Fx.class, 1, NetworkDirection.PLAY_TO_CLIENT).encoder((effect, output) -> {
                    output.m_130077_(effect.owner);
                    output.writeByte(effect.kind);
                    // Writes from then to as x, y, z doubles, six in all, matching the two Vec3
                    // reads in the decoder.
                    for (Vec3 point : new Vec3[]{effect.from, effect.to}) {
                        output.writeDouble(point.f_82479_);
                        output.writeDouble(point.f_82480_);
                        output.writeDouble(point.f_82481_);
                    }
                    output.m_130130_(effect.ticks);
                }).decoder(input -> {
                    UUID owner = input.m_130259_(); int kind = input.readUnsignedByte();
                    Vec3 from = new Vec3(input.readDouble(), input.readDouble(), input.readDouble());
                    Vec3 to = new Vec3(input.readDouble(), input.readDouble(), input.readDouble());
                    int ticks = input.m_130242_();
                    // Rejects kinds above 2 and lifetimes outside 1..80. The sum is non-finite if
                    // either operand is NaN or infinite. The endpoint measure is compared against
                    // 70 squared (4900).
                    if (kind > 2 || ticks < 1 || ticks > 80
                            || !Double.isFinite(from.m_82556_() + to.m_82556_()) || from.m_82557_(to) > 70 * 70.0) throw new IllegalArgumentException("Plastic visual bounds");
                    return new Fx(owner, kind, from, to, ticks);
                }).consumerMainThread((effect, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PlasticClient.effect(effect));
                    context.get().setPacketHandled(true);
                }).add();
    }

    public static void state(ServerPlayer user, CompoundTag data) {
        // Goes to every client tracking user and to user itself, tagged with user's own id.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> user), new State(user.m_20148_(), data));
    }

    public static void to(ServerPlayer receiver, ServerPlayer owner, CompoundTag data) {
        // Sends owner's state to just one receiver.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> receiver), new State(owner.m_20148_(), data));
    }

    /**
     * Same audience as state; the record is only validated when the client decodes it.
     */
    public static void effect(ServerPlayer user, int kind, Vec3 from, Vec3 to, int ticks) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> user), new Fx(user.m_20148_(), kind, from, to, ticks));
    }
}
