/*
 * Registers a version-"1" channel that carries three client-bound packets and one server-bound
 * packet: Open (opens the screen with a snapshot), State (a player's snapshot), Fx (an effect
 * between two points) and Digit (a client request for one digit). init must run before any send so
 * that each record type is bound to its discriminator. Every encoder writes fields in the same
 * order its decoder reads them. Client-bound handlers run on the main thread and reach
 * HeroDialClient only on the client dist. Digit is range-checked before HeroDialService.digit sees
 * it. Snapshots come from HeroDialService.snapshot, called with a null dial for the player-wide
 * State packets.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.HeroDialClient;

/** Hero dial packets: Open, State and Fx to the client, Digit to the server. */
public final class HeroDialNetwork {
    /** Opens the dial screen with the dial's current snapshot. */
    public record Open(boolean fresh, int hand, UUID dial, CompoundTag state) {}
    /** Client request to set one dial digit. */
    public record Digit(int hand, UUID dial, int digit) {}
    /** A player's dial snapshot. */
    public record State(UUID player, CompoundTag data) {}
    /** Visual effect between two points. */
    public record Fx(int form, int kind, Vec3 from, Vec3 to) {}
    /**
     * Both acceptance predicates compare the peer's version string exactly with "1", so a peer
     * reporting any other string is refused.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("sbs:hero_dial"),
        () -> "1",
        "1"::equals,
        "1"::equals
    );

    /**
     * The discriminators 0 to 3 identify packets on the wire, so renumbering or reordering them
     * breaks peers that both still report version "1".
     */
    public static void init() {
        // Hand goes over the wire as a byte, 0 for the main hand and 1 for the off hand, as mapped
        // in open below.
        CHANNEL.messageBuilder(Open.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((m, b) -> { b.writeBoolean(m.fresh); b.writeByte(m.hand); b.m_130077_(m.dial); b.m_130079_(m.state); })
            .decoder(b -> new Open(b.readBoolean(), b.readByte(), b.m_130259_(), b.m_130260_()))
            .consumerMainThread((m, c) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HeroDialClient.open(m)); c.get().setPacketHandled(true); })
            .add();
        // The digit is written with the same variable-length int call that Fx uses for form and
        // kind, so the value -1 travels as well.
        CHANNEL.messageBuilder(Digit.class, 1, NetworkDirection.PLAY_TO_SERVER)
            .encoder((m, b) -> { b.writeByte(m.hand); b.m_130077_(m.dial); b.m_130130_(m.digit); })
            .decoder(b -> new Digit(b.readByte(), b.m_130259_(), b.m_130242_()))
            .consumerMainThread((m, c) -> {
                ServerPlayer player = c.get().getSender();
                // A packet with no sender is dropped, and so is one with a hand outside 0..1 or a
                // digit outside -1..11. For example, hand 2 or digit 12 is ignored with no reply.
                if (player != null && m.hand >= 0 && m.hand <= 1 && m.digit >= -1 && m.digit < 12)
                    HeroDialService.digit(player, m.hand == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, m.dial, m.digit);
                // The packet is marked handled even when the guard rejected it.
                c.get().setPacketHandled(true);
            })
            .add();
        CHANNEL.messageBuilder(State.class, 2, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((m, b) -> { b.m_130077_(m.player); b.m_130079_(m.data); })
            .decoder(b -> new State(b.m_130259_(), b.m_130260_()))
            .consumerMainThread((m, c) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HeroDialClient.state(m)); c.get().setPacketHandled(true); })
            .add();
        // Each Vec3 is sent as three doubles, x, y, z, from before to, and the decoder reads them
        // back in that order.
        CHANNEL.messageBuilder(Fx.class, 3, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((m, b) -> { b.m_130130_(m.form); b.m_130130_(m.kind); b.writeDouble(m.from.f_82479_); b.writeDouble(m.from.f_82480_); b.writeDouble(m.from.f_82481_); b.writeDouble(m.to.f_82479_); b.writeDouble(m.to.f_82480_); b.writeDouble(m.to.f_82481_); })
            .decoder(b -> new Fx(b.m_130242_(), b.m_130242_(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), new Vec3(b.readDouble(), b.readDouble(), b.readDouble())))
            .consumerMainThread((m, c) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HeroDialClient.effect(m)); c.get().setPacketHandled(true); })
            .add();
    }

    /**
     * The short overload sends a non-refresh Open; the refresh flag travels as Open.fresh.
     */
    public static void open(ServerPlayer player, InteractionHand hand, UUID dial) { open(player, hand, dial, false); }
    public static void open(ServerPlayer player, InteractionHand hand, UUID dial, boolean refresh) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Open(refresh, hand == InteractionHand.MAIN_HAND ? 0 : 1, dial, HeroDialService.snapshot(player, dial)));
    }
    public static void digit(int hand, UUID dial, int digit) { CHANNEL.sendToServer(new Digit(hand, dial, digit)); }
    public static void sync(ServerPlayer player) {
        // The snapshot goes to the player and to everyone tracking them, keyed by the player's
        // UUID.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new State(player.m_20148_(), HeroDialService.snapshot(player, null)));
    }
    public static void to(ServerPlayer recipient, ServerPlayer subject) {
        // Sends the subject's snapshot to the single recipient only, so trackers of the subject
        // get nothing from this call.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), new State(subject.m_20148_(), HeroDialService.snapshot(subject, null)));
    }
    public static void fx(ServerPlayer center, int form, int kind, Vec3 from, Vec3 to) {
        // Recipients are picked within a radius of 64 around the center player's position in that
        // player's dimension; from and to do not affect who receives the packet.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(center.m_20185_(), center.m_20186_(), center.m_20189_(), 64, center.m_9236_().m_46472_())), new Fx(form, kind, from, to));
    }
}
