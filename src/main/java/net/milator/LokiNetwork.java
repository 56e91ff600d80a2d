/*
 * Registers a version-"1" channel with two client-bound packets: State, which holds an int
 * identifying the subject player plus an NBT tag, and Effect, which holds a kind string, two
 * points and a tick count. init must run before any send. Handlers run on the main thread and
 * reach LokiClient only on the client dist. State goes either to the player and their trackers or
 * to one chosen recipient. Effects go to players near the start point.
 */
package net.milator;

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
import net.milator.client.LokiClient;

/** Loki state and effect packets. */
public final class LokiNetwork {
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("sbs", "loki"), () -> "1", "1"::equals, "1"::equals
    );

    /**
     * Discriminators 0 and 1 fix which record each packet decodes to, so reordering them breaks
     * peers on the same version.
     */
    public static void init() {
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((m, b) -> { b.writeInt(m.player); b.m_130079_(m.data); })
            .decoder(b -> new State(b.readInt(), b.m_130260_()))
            .consumerMainThread((m, c) -> {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LokiClient.state(m));
                c.get().setPacketHandled(true);
            })
            .add();
        CHANNEL.messageBuilder(Effect.class, 1, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((m, b) -> {
                // The decoder reads the kind with a limit of 20, so the kind string must fit
                // within that to be read back.
                b.m_130070_(m.kind);
                b.writeDouble(m.start.f_82479_); b.writeDouble(m.start.f_82480_); b.writeDouble(m.start.f_82481_);
                b.writeDouble(m.end.f_82479_); b.writeDouble(m.end.f_82480_); b.writeDouble(m.end.f_82481_);
                // The tick count goes last as a variable-length int, after the six coordinates of
                // start and then end.
                b.m_130130_(m.ticks);
            })
            .decoder(b -> new Effect(b.m_130136_(20), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.m_130242_()))
            .consumerMainThread((m, c) -> {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LokiClient.effect(m));
                c.get().setPacketHandled(true);
            })
            .add();
    }

    /** Sends a player's Loki state to them and to everyone tracking them. */
    public static void state(ServerPlayer player, CompoundTag data) {
        // Players are identified here by the int from m_19879_, not by UUID, so receivers must
        // resolve that number.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new State(player.m_19879_(), data));
    }
    /** Sends a player's Loki state to one recipient. */
    public static void to(ServerPlayer recipient, ServerPlayer subject, CompoundTag data) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), new State(subject.m_19879_(), data));
    }
    public static void effect(ServerPlayer player, String kind, Vec3 start, Vec3 end, int ticks) {
        // The 64-block radius is centred on start, not on the player, whose level only supplies
        // the dimension.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
            start.f_82479_, start.f_82480_, start.f_82481_, 64D, player.m_9236_().m_46472_()
        )), new Effect(kind, start, end, ticks));
    }

    public record State(int player, CompoundTag data) {}

    public record Effect(String kind, Vec3 start, Vec3 end, int ticks) {}
}
