/*
 * Registers one network channel carrying three message types and gives helpers for sending them.
 * State messages (owner id, data tag, open flag) and effect messages go from server to client and
 * are passed to MetamorphoClient on the client. Request messages carrying an action, a phase and
 * an atom array go from client to server and are passed to MetamorphoService with the sending
 * player. init registers all three types on CHANNEL, which every send helper uses.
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
import net.milator.client.MetamorphoClient;

public final class MetamorphoNetwork {
    /**
     * Both sides report protocol version 1 and accept only a peer reporting exactly 1, so any
     * change to a packet layout below should change all three strings together.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs:metamorpho"), () -> "1", "1"::equals, "1"::equals);

    public record State(UUID owner, CompoundTag data, boolean open) {}
    public record Request(int action, int phase, int[] atoms) {}
    public record Fx(UUID owner, int kind, int color, Vec3 from, Vec3 to, int ticks) {}

    public static void init() {
        // Discriminator 0. The decoder must read owner, data and open in the same order the
        // encoder writes them, since the buffer carries no field names.
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    buffer.m_130077_(message.owner);
                    buffer.m_130079_(message.data);
                    buffer.writeBoolean(message.open);
                }).decoder(b -> new State(b.m_130259_(), b.m_130260_(), b.readBoolean()))
                .consumerMainThread((message, context) -> {
                    // The nested supplier means the client-only MetamorphoClient class is resolved
                    // only when this runs on the client.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                            () -> MetamorphoClient.state(message));
                    context.get().setPacketHandled(true);
                }).add();

        CHANNEL.messageBuilder(Request.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder((message, buffer) -> {
                    // action and phase are sent as single bytes and read back with
                    // readUnsignedByte, so only 0 to 255 survive the trip; an action of 300
                    // arrives as 44.
                    buffer.writeByte(message.action);
                    buffer.writeByte(message.phase);
                    buffer.m_130089_(message.atoms);
                }).decoder(b -> new Request(b.readUnsignedByte(), b.readUnsignedByte(), b.m_130116_(8)))
                .consumerMainThread((message, context) -> {
                    ServerPlayer player = context.get().getSender();
                    // When getSender gives null the request is dropped, but it is still marked
                    // handled.
                    if (player != null) MetamorphoService.request(player, message.action, message.phase, message.atoms);
                    context.get().setPacketHandled(true);
                }).add();

        CHANNEL.messageBuilder(Fx.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    buffer.m_130077_(message.owner);
                    buffer.writeByte(message.kind);
                    buffer.writeInt(message.color);
                    // from is written before to, each as three doubles in the order the decoder
                    // passes them to the Vec3 constructor.
                    for (Vec3 vec : new Vec3[]{message.from, message.to}) {
                        buffer.writeDouble(vec.f_82479_);
                        buffer.writeDouble(vec.f_82480_);
                        buffer.writeDouble(vec.f_82481_);
                    }
                    buffer.m_130130_(message.ticks);
                }).decoder(b -> {
                    UUID owner = b.m_130259_();
                    int kind = b.readUnsignedByte();
                    int color = b.readInt();
                    Vec3 from = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                    Vec3 to = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                    int ticks = b.m_130242_();
                    // Reject effects with unknown kinds, odd durations or endpoints too far apart
                    if (kind > 16 || ticks < 1 || ticks > 120 || !Double.isFinite(from.m_82556_() + to.m_82556_())
                            || from.m_82557_(to) > 4096D) throw new IllegalArgumentException("Element effect bounds");
                    return new Fx(owner, kind, color, from, to, ticks);
                })
                .consumerMainThread((message, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                            () -> MetamorphoClient.effect(message));
                    context.get().setPacketHandled(true);
                }).add();
    }

    public static void request(int action, int phase, int[] atoms) {
        CHANNEL.sendToServer(new Request(action, phase, atoms));
    }

    public static void sync(ServerPlayer target, CompoundTag data) {
        // Goes to target and to every player tracking it, with open false.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target),
                new State(target.m_20148_(), data, false));
    }

    public static void to(ServerPlayer viewer, ServerPlayer owner, CompoundTag data) {
        // The State carries the owner's id rather than the viewer's, so the viewer's client
        // receives another player's data.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new State(owner.m_20148_(), data, false));
    }

    public static void open(ServerPlayer player, CompoundTag data) {
        // This is the only sender that sets open to true, and it reaches just the player the data
        // belongs to.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new State(player.m_20148_(), data, true));
    }

    public static void fx(ServerPlayer player, int kind, int color, Vec3 from, Vec3 to, int ticks) {
        // Reaches players within range 64 of the sender's current position in the sender's level.
        // from and to are not tied to that position and are limited only by the checks in the
        // decoder.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(player.m_20185_(),
                player.m_20186_(), player.m_20189_(), 64D, player.m_9236_().m_46472_())),
                new Fx(player.m_20148_(), kind, color, from, to, ticks));
    }
}
