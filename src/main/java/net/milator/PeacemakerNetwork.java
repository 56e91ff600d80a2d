/*
 * Defines a client-bound channel that carries two records, Effect and Status, and server-side
 * helpers that build and address Effect packets. init registers each record's encoder, decoder and
 * handler, so it must run before any send. The effect, target and to helpers fill an Effect with
 * an entity id, a position, a direction and a tick count, then choose which clients receive it.
 * Each handler passes the decoded record to PeacemakerClient on the client side only.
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
import net.milator.client.PeacemakerClient;

public final class PeacemakerNetwork {
    /**
     * Both sides report and accept only protocol "2", so a peer on any other version is refused
     * this channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "peacemaker"),
            () -> "2",
            version -> "2".equals(version),
            version -> "2".equals(version)
    );

    public static void init() {
        // Discriminators 0 and 1 tell the two records apart on the wire and must stay distinct.
        // Each encoder writes fields in exactly the order its decoder reads them, so reordering
        // one side requires the same change on the other.
        CHANNEL.messageBuilder(Effect.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    buffer.m_130130_(message.entity);
                    buffer.m_130070_(message.kind);
                    // Each vector goes out as three doubles, which the decoder reads back in the
                    // same order to build a new Vec3.
                    buffer.writeDouble(message.position.f_82479_);
                    buffer.writeDouble(message.position.f_82480_);
                    buffer.writeDouble(message.position.f_82481_);
                    buffer.m_130130_(message.ticks);
                    buffer.writeDouble(message.direction.f_82479_);
                    buffer.writeDouble(message.direction.f_82480_);
                    buffer.writeDouble(message.direction.f_82481_);
                })
                .decoder(buffer -> new Effect(
                        buffer.m_130242_(),
                        buffer.m_130136_(32),
                        new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                        buffer.m_130242_(),
                        new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
                ))
                .consumerMainThread((message, context) -> {
                    // The nested supplier means PeacemakerClient is only touched when running on
                    // the client, so a dedicated server never calls into it.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PeacemakerClient.effect(message));
                    // Marking the packet handled tells Forge the message was consumed.
                    context.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(Status.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    buffer.m_130070_(message.variant);
                    buffer.writeBoolean(message.ready);
                    buffer.m_130130_(message.active);
                    buffer.m_130130_(message.cooldown);
                    buffer.m_130130_(message.total);
                })
                .decoder(buffer -> new Status(
                        buffer.m_130136_(32),
                        buffer.readBoolean(),
                        buffer.m_130242_(),
                        buffer.m_130242_(),
                        buffer.m_130242_()
                ))
                .consumerMainThread((message, context) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PeacemakerClient.status(message));
                    context.get().setPacketHandled(true);
                })
                .add();
    }

    /**
     * Sends an Effect about the sender themselves. Kind "xray_vision" goes only to that player;
     * any other kind also goes to every client tracking them.
     */
    public static void effect(ServerPlayer player, String kind, int ticks) {
        var message = new Effect(player.m_19879_(), kind, player.m_20182_(), ticks, player.m_20154_());
        CHANNEL.send(kind.equals("xray_vision")
                ? PacketDistributor.PLAYER.with(() -> player)
                : PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), message);
    }

    public static void status(ServerPlayer player, String variant, boolean ready, int active, int cooldown, int total) {
        // Status updates are not sent.
    }

    /**
     * The entity id and position come from the target, but the direction comes from the player.
     * The packet reaches clients tracking the player, not those tracking the target.
     */
    public static void target(ServerPlayer player, LivingEntity target, String kind, int ticks) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new Effect(target.m_19879_(), kind, target.m_20182_(), ticks, player.m_20154_()));
    }

    /**
     * Only recipient gets the packet, while every field describes subject, so one player can be
     * shown an effect on another.
     */
    public static void to(ServerPlayer recipient, ServerPlayer subject, String kind, int ticks) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient),
                new Effect(subject.m_19879_(), kind, subject.m_20182_(), ticks, subject.m_20154_()));
    }

    public record Effect(int entity, String kind, Vec3 position, int ticks, Vec3 direction) {
    }

    public record Status(String variant, boolean ready, int active, int cooldown, int total) {
    }
}
