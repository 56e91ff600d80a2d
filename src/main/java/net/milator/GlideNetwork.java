/*
 * Registers a Forge channel with two messages: an empty Jump from client to server, handled as
 * GlideService.jump for the sender, and a Ride state from server to clients carrying a player id,
 * lock and gravity flags, position and motion. jump and state send over the registrations made in
 * init.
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
import net.milator.client.GlideClient;

public final class GlideNetwork {
    /**
     * Both sides accept only a peer reporting version 1; any other version string is refused.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("sbs", "glide"),
            () -> "1", v -> "1".equals(v), v -> "1".equals(v));

    public static void init() {
        CHANNEL.messageBuilder(Jump.class, 0, NetworkDirection.PLAY_TO_SERVER).encoder((m, b) -> {})
                .decoder(b -> new Jump()).consumerMainThread((m, c) -> {
                    var player = c.get().getSender();
                    // The sender can be null when the packet did not come from a player, and then
                    // nothing runs.
                    if (player != null) GlideService.jump(player);
                    c.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Ride.class, 1, NetworkDirection.PLAY_TO_CLIENT).encoder((m, b) -> {
            b.m_130077_(m.player);
            b.writeBoolean(m.locked);
            b.writeBoolean(m.gravity);
            // Field order must match the decoder below: id, locked, gravity, then position and
            // motion as three doubles each.
            for (var v : new Vec3[]{m.position, m.motion}) {
                b.writeDouble(v.f_82479_);
                b.writeDouble(v.f_82480_);
                b.writeDouble(v.f_82481_);
            }
        }).decoder(b -> new Ride(b.m_130259_(), b.readBoolean(), b.readBoolean(),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble())))
                .consumerMainThread((m, c) -> {
                    // The nested supplier keeps GlideClient from being loaded except on a client.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GlideClient.state(m));
                    c.get().setPacketHandled(true);
                }).add();
    }

    public static void jump() {
        CHANNEL.sendToServer(new Jump());
    }

    public static void state(ServerPlayer player, boolean locked, Vec3 motion) {
        // Goes to the player and every client tracking them; gravity comes from the rider entry
        // when one exists, else from the player's m_20068_ value.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new Ride(player.m_20148_(), locked,
                        GlideService.riders.containsKey(player.m_20148_())
                        ? GlideService.riders.get(player.m_20148_()).gravity
                        : player.m_20068_(),
                        player.m_20182_(), motion));
    }

    public record Jump() {}

    public record Ride(UUID player, boolean locked, boolean gravity, Vec3 position, Vec3 motion) {}
}
