/*
 * Registers one Forge SimpleChannel that carries three mutation packets, and provides the send
 * helpers the rest of the mod calls. State goes from server to client with a player's UUID, seed
 * and unfolding count, and is handed to MutationClient. Activate is an empty client-to-server
 * request that makes the server cast the sender's ability. Fx goes from server to client and is
 * handed to MutationAbilityClient. init must run before any helper sends, because the three
 * message types are registered only there.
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
import net.milator.client.MutationAbilityClient;
import net.milator.client.MutationClient;

public final class MutationNetwork {
    /**
     * Protocol version "2" is both offered and required on each side, so a peer reporting any
     * other version string is refused.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("sbs", "mutation"), () -> "2", version -> "2".equals(version), version -> "2".equals(version));
    public record State(UUID player, long seed, int unfolding) {}
    public record Activate() {}
    public record Fx(int owner, int kind, Vec3 from, Vec3 to, int duration, int color) {}
    public static void init() {
        // Discriminators 0, 1 and 2 identify the packets on the wire. For each packet the decoder
        // must read exactly the fields the encoder writes, in the same order, so a change to one
        // side must be mirrored in the other. Client handlers run through DistExecutor so a
        // dedicated server never loads the client classes.
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder((state, buf) -> { buf.m_130077_(state.player); buf.writeLong(state.seed); buf.m_130130_(state.unfolding); }).decoder(buf -> new State(buf.m_130259_(), buf.readLong(), buf.m_130242_())).consumerMainThread((state, supplier) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MutationClient.state(state)); supplier.get().setPacketHandled(true); }).add();
        // Activate has no body, so nothing is written or read. The sender is null when the packet
        // did not arrive from a player connection, and the cast is then skipped.
        CHANNEL.messageBuilder(Activate.class, 1, NetworkDirection.PLAY_TO_SERVER).encoder((activate, buf) -> { }).decoder(buf -> new Activate()).consumerMainThread((activate, supplier) -> { ServerPlayer player = supplier.get().getSender(); if (player != null) MutationAbilities.cast(player); supplier.get().setPacketHandled(true); }).add();
        CHANNEL.messageBuilder(Fx.class, 2, NetworkDirection.PLAY_TO_CLIENT).encoder((fx, buf) -> { buf.m_130130_(fx.owner); buf.m_130130_(fx.kind); buf.writeDouble(fx.from.f_82479_); buf.writeDouble(fx.from.f_82480_); buf.writeDouble(fx.from.f_82481_); buf.writeDouble(fx.to.f_82479_); buf.writeDouble(fx.to.f_82480_); buf.writeDouble(fx.to.f_82481_); buf.m_130130_(fx.duration); buf.writeInt(fx.color); }).decoder(buf -> new Fx(buf.m_130242_(), buf.m_130242_(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.m_130242_(), buf.readInt())).consumerMainThread((fx, supplier) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MutationAbilityClient.effect(fx)); supplier.get().setPacketHandled(true); }).add();
    }
    public static void activate() { CHANNEL.sendToServer(new Activate()); }
    /**
     * Reaches players within 64 blocks of the caster's current position, in the caster's own
     * level.
     */
    public static void effect(ServerPlayer player, Fx fx) { CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0, player.m_9236_().m_46472_())), fx); }
    /**
     * Goes to the player and to every client tracking them, while to reaches only the given
     * player, for a viewer who has just started tracking someone.
     */
    public static void send(ServerPlayer player, State state) { CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), state); }
    public static void to(ServerPlayer player, State state) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), state); }
}
