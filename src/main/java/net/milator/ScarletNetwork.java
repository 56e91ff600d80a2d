/*
 * Carries two client-bound messages on one channel: a State pairing an owner UUID with an NBT
 * compound, and an Fx visual between two points over a tick count. init registers both, as ids 0
 * and 1, and must run before any send; each handler passes the decoded message to ScarletClient on
 * the main thread. Senders reach either a player plus trackers or one player.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.ScarletClient;

public final class ScarletNetwork {
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "scarlet_witch"), () -> "1", "1"::equals, "1"::equals);

    public record State(UUID owner, CompoundTag data) {}
    public record Fx(UUID owner, int kind, Vec3 from, Vec3 to, int ticks) {}

    public static void init() {
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((m, b) -> { b.m_130077_(m.owner); b.m_130079_(m.data); })
                .decoder(b -> new State(b.m_130259_(), b.m_130260_()))
                .consumerMainThread((m, c) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ScarletClient.state(m)); c.get().setPacketHandled(true); })
                .add();
        // Fx goes out as owner, one byte of kind, two points and ticks; the decoder reads them in
        // that order.
        CHANNEL.messageBuilder(Fx.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((m, b) -> { b.m_130077_(m.owner); b.writeByte(m.kind); writePoint(b, m.from); writePoint(b, m.to); b.m_130130_(m.ticks); })
                .decoder(b -> {
                    // kind is read unsigned and only its low eight bits are sent, so kind 300
                    // arrives as 44 and -1 as 255, both then rejected below.
                    UUID owner = b.m_130259_(); short kind = b.readUnsignedByte(); Vec3 from = readPoint(b), to = readPoint(b); int ticks = b.m_130242_();
                    // Accepted: kind 0 to 9, ticks 1 to 120, a value combined from both points
                    // must be finite, and a value derived from the pair must not exceed 4096;
                    // anything else throws.
                    if (kind > 9 || ticks < 1 || ticks > 120 || !Double.isFinite(from.m_82556_() + to.m_82556_()) || from.m_82557_(to) > 4096)
                        throw new IllegalArgumentException("Scarlet visual bounds");
                    return new Fx(owner, kind, from, to, ticks);
                })
                .consumerMainThread((m, c) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ScarletClient.effect(m)); c.get().setPacketHandled(true); })
                .add();
    }

    /**
     * writePoint and readPoint must stay symmetric: three doubles, read back in the order written.
     */
    private static void writePoint(FriendlyByteBuf b, Vec3 p) { b.writeDouble(p.f_82479_); b.writeDouble(p.f_82480_); b.writeDouble(p.f_82481_); }
    private static Vec3 readPoint(FriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }

    /**
     * The owner is always the sending player, and the compound reaches them and every client
     * tracking them.
     */
    public static void state(ServerPlayer player, CompoundTag data) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new State(player.m_20148_(), data));
    }

    public static void effect(ServerPlayer player, Fx effect) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), effect);
    }

    /**
     * Only this player receives the effect, unlike effect, which also reaches trackers.
     */
    public static void to(ServerPlayer player, Fx effect) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), effect);
    }

    /**
     * Sends source's state to target alone; the owner field names source, not the recipient.
     */
    public static void to(ServerPlayer target, ServerPlayer source, CompoundTag data) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new State(source.m_20148_(), data));
    }
}
