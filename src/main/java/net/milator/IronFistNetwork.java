/*
 * Carries iron fist effect events from the server to clients on their own channel, using protocol
 * "1". send packs the player's entity id with a kind label, a position, a strength and a tick
 * count. It then delivers the event to that player and everyone tracking them. On the client, the
 * decoded Effect is passed to IronFistClient.effect on the main thread. init must run first so the
 * message type is registered.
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
import net.milator.client.IronFistClient;

public final class IronFistNetwork {
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("sbs", "iron_fist"),
            () -> "1", "1"::equals, "1"::equals);

    public record Effect(int owner, String kind, Vec3 position, int strength, int ticks) {
    }

    public static void init() {
        CHANNEL.messageBuilder(Effect.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    // Fields are written as owner, kind, the three position coordinates, strength
                    // and ticks, the same order the decoder reads them back.
                    buffer.m_130130_(message.owner);
                    buffer.m_130070_(message.kind);
                    buffer.writeDouble(message.position.f_82479_);
                    buffer.writeDouble(message.position.f_82480_);
                    buffer.writeDouble(message.position.f_82481_);
                    buffer.m_130130_(message.strength);
                    buffer.m_130130_(message.ticks);
                })
                .decoder(buffer -> new Effect(buffer.m_130242_(), buffer.m_130136_(24),
                        new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                        buffer.m_130242_(), buffer.m_130242_()))
                .consumerMainThread((message, context) -> {
                    // The client call is wrapped so the client-only class is reached only on a
                    // client distribution.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> IronFistClient.effect(message));
                    context.get().setPacketHandled(true);
                })
                .add();
    }

    public static void send(ServerPlayer player, String kind, Vec3 position, int strength, int ticks) {
        // The owner is always the sending player, so clients can tie the effect to that entity.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new Effect(player.m_19879_(), kind, position, strength, ticks));
    }
}
