/*
 * Carries Starro host state from the server to clients and struggle input from a client back to
 * the server on the sbs:starro channel. The server sends a State either to the host and everyone
 * tracking it, or to a single player, and the client passes it to StarroClient. input sends a
 * Struggle, whose handler forwards the two flags to StarroService.struggle for the sending player.
 * init must run before any of these sends.
 */
package net.milator;

import java.util.UUID;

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
import net.milator.client.StarroClient;

/** Server-to-client Starro state and client-to-server struggle input. */
public final class StarroNetwork {
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "starro"), () -> "1", "1"::equals, "1"::equals);

    /** State of one Starro host. */
    public record State(UUID host, UUID owner, int ticks, int resistance, int phase, int focus, String order, Vec3 at, Vec3 motion) {}
    /** Struggle input requested by the client. */
    public record Struggle(boolean focus, boolean jump) {}

    public static void init() {
        // Java evaluates the decoder's constructor arguments left to right, so its reads match
        // this write order only while the record components and the encoder keep the same
        // sequence.
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder((m, b) -> {
            b.m_130077_(m.host); b.m_130077_(m.owner); b.m_130130_(m.ticks); b.m_130130_(m.resistance);
            // order is written and read with the same limit of 24; change both together.
            b.m_130130_(m.phase); b.m_130130_(m.focus); b.m_130072_(m.order, 24);
            b.writeDouble(m.at.f_82479_); b.writeDouble(m.at.f_82480_); b.writeDouble(m.at.f_82481_);
            b.writeDouble(m.motion.f_82479_); b.writeDouble(m.motion.f_82480_); b.writeDouble(m.motion.f_82481_);
        }).decoder(b -> new State(b.m_130259_(), b.m_130259_(), b.m_130242_(), b.m_130242_(),
                b.m_130242_(), b.m_130242_(), b.m_130136_(24),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                new Vec3(b.readDouble(), b.readDouble(), b.readDouble())))
                .consumerMainThread((m, ctx) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StarroClient.state(m));
                    ctx.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Struggle.class, 1, NetworkDirection.PLAY_TO_SERVER).encoder((m, b) -> {
            b.writeBoolean(m.focus); b.writeBoolean(m.jump);
        }).decoder(b -> new Struggle(b.readBoolean(), b.readBoolean())).consumerMainThread((m, ctx) -> {
            // With no sending player the input is ignored, but the packet is still marked handled.
            ServerPlayer sender = ctx.get().getSender();
            if (sender != null) StarroService.struggle(sender, m.focus, m.jump);
            ctx.get().setPacketHandled(true);
        }).add();
    }

    /** Sends host state to the host and everyone tracking it. */
    public static void sync(LivingEntity host, State state) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> host), state);
    }
    public static void to(ServerPlayer recipient, State state) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), state);
    }
    /**
     * Called on the client, the server handler reads the two booleans back in the order they are
     * written here.
     */
    public static void input(boolean focus, boolean jump) { CHANNEL.sendToServer(new Struggle(focus, jump)); }
}
