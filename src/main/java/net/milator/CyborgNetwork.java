/*
 * Registers a networking channel for three record messages: Resist travels from a client to the
 * server, and State and Effect travel from the server to clients. init gives each type an id, an
 * encoder, a matching decoder and a main-thread handler, and it must run before any send method
 * below. On the server, Resist is passed to CyborgService; on the client, State and Effect are
 * passed to CyborgClient.
 */
package net.milator;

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
import net.milator.client.CyborgClient;

public final class CyborgNetwork {
    /**
     * Both sides advertise version "1" and accept only "1", so a peer with a different string is
     * refused; change all three together when the wire format changes.
     */
    private static final SimpleChannel CHANNEL =
            NetworkRegistry.newSimpleChannel(new ResourceLocation("sbs", "cyborg"),
                    () -> "1", "1"::equals, "1"::equals);

    public static void init() {
        // Ids 0, 1 and 2 must stay unique per type, and each decoder must read its fields in the
        // same order and widths that its encoder writes them.
        CHANNEL.messageBuilder(Resist.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder((msg, b) -> b.writeBoolean(msg.held))
                .decoder(b -> new Resist(b.readBoolean()))
                .consumerMainThread((msg, ctx) -> {
                    // The sender is null when the packet did not come from a player, so resistance
                    // is applied only for a real sender.
                    ServerPlayer p = ctx.get().getSender();
                    if (p != null) CyborgService.resist(p, msg.held);
                    ctx.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(State.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((msg, b) -> {
                    // stage, mode, heat and rogue are cut to one byte; mode is read back as 0 to
                    // 255 and the others as -128 to 127, so each value must fit its range to
                    // arrive unchanged.
                    b.writeInt(msg.player);
                    b.writeByte(msg.stage);
                    b.writeByte(msg.mode);
                    b.m_130130_(msg.infection);
                    b.writeByte(msg.heat);
                    b.writeByte(msg.rogue);
                })
                .decoder(b -> new State(b.readInt(), b.readByte(), b.readUnsignedByte(), b.m_130242_(), b.readByte(), b.readByte()))
                .consumerMainThread((msg, ctx) -> {
                    // The nested supplier keeps CyborgClient from loading on a dedicated server,
                    // and the call runs only on the client side.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CyborgClient.state(msg));
                    ctx.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Effect.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((msg, b) -> {
                    b.writeInt(msg.owner);
                    b.writeInt(msg.target);
                    b.m_130070_(msg.kind);
                    b.writeDouble(msg.start.f_82479_); b.writeDouble(msg.start.f_82480_); b.writeDouble(msg.start.f_82481_);
                    b.writeDouble(msg.end.f_82479_); b.writeDouble(msg.end.f_82480_); b.writeDouble(msg.end.f_82481_);
                    b.m_130130_(msg.ticks);
                })
                .decoder(b -> new Effect(b.readInt(), b.readInt(), b.m_130136_(20),
                        new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                        new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                        b.m_130242_()))
                .consumerMainThread((msg, ctx) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CyborgClient.effect(msg));
                    ctx.get().setPacketHandled(true);
                }).add();
    }

    public static void resist(boolean held) { CHANNEL.sendToServer(new Resist(held)); }

    /**
     * Reaches p and every client tracking p, so nearby players see the change too; to below
     * reaches only p.
     */
    public static void state(ServerPlayer p, State s) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), s);
    }

    public static void to(ServerPlayer p, State s) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), s); }

    public static void privateEffect(ServerPlayer p, int target, String kind, Vec3 a, Vec3 b, int ticks) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new Effect(p.m_19879_(), target, kind, a, b, ticks));
    }

    /**
     * Targets clients within 80 blocks of the start point a, in the dimension key taken from p,
     * not clients around p itself.
     */
    public static void effect(ServerPlayer p, int target, String kind, Vec3 a, Vec3 b, int ticks) {
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        a.f_82479_, a.f_82480_, a.f_82481_, 80.0, p.m_9236_().m_46472_())),
                new Effect(p.m_19879_(), target, kind, a, b, ticks));
    }

    public record Resist(boolean held) {}

    public record State(int player, int stage, int mode, int infection, int heat, int rogue) {}

    public record Effect(int owner, int target, String kind, Vec3 start, Vec3 end, int ticks) {}
}
