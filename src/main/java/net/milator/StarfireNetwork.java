/*
 * Registers two server-to-client messages on the sbs:starfire channel and provides helpers that
 * build and address them: State pairs an owner UUID with a tag of Starfire data, and Fx describes
 * a visual effect between two points. init must run before any send so both message ids exist.
 * Receiving clients decode each message, check the Fx bounds and pass it to StarfireClient on
 * their main thread.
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
import net.milator.client.StarfireClient;

/** Server-to-client Starfire state and visual effect packets. */
public final class StarfireNetwork {
    /**
     * Both sides announce protocol "1" and accept only an exact "1", so a peer reporting any other
     * string is refused on this channel.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "starfire"), () -> "1", "1"::equals, "1"::equals);

    /** Starfire state of one owner. */
    public record State(UUID owner, CompoundTag data) {}
    /** Visual effect: kind, start, end and duration in ticks. */
    public record Fx(UUID owner, int kind, Vec3 from, Vec3 to, int ticks) {}

    public static void init() {
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder((m, b) -> {
            // The decoder reads the UUID and then the tag, matching this write order; adding a
            // field means changing both lambdas together.
            b.m_130077_(m.owner); b.m_130079_(m.data);
        }).decoder(b -> new State(b.m_130259_(), b.m_130260_())).consumerMainThread((m, ctx) -> {
            // The handler runs only on the client distribution, so a dedicated server never loads
            // StarfireClient.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StarfireClient.state(m));
            ctx.get().setPacketHandled(true);
        }).add();
        CHANNEL.messageBuilder(Fx.class, 1, NetworkDirection.PLAY_TO_CLIENT).encoder((m, b) -> {
            // kind goes out as a single byte and is read back unsigned, so -1 arrives as 255; both
            // 255 and 6 fail the kind check.
            b.m_130077_(m.owner); b.writeByte(m.kind);
            for (Vec3 v : new Vec3[]{m.from, m.to}) { b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_); }
            b.m_130130_(m.ticks);
        }).decoder(b -> {
            UUID owner = b.m_130259_(); int kind = b.readUnsignedByte();
            Vec3 from = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
            Vec3 to = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
            // Decoding throws, and the effect is dropped, unless kind is 0..5, ticks is 1..80, the
            // combined value from both points is finite and the measure between them is at most
            // 4,900.
            int ticks = b.m_130242_();
            // Reject out-of-range visual parameters.
            if (kind > 5 || ticks < 1 || ticks > 80 || !Double.isFinite(from.m_82556_() + to.m_82556_()) || from.m_82557_(to) > 4_900)
                throw new IllegalArgumentException("Starfire visual bounds");
            return new Fx(owner, kind, from, to, ticks);
        }).consumerMainThread((m, ctx) -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StarfireClient.effect(m));
            ctx.get().setPacketHandled(true);
        }).add();
    }

    public static void state(ServerPlayer p, CompoundTag d) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), new State(p.m_20148_(), d));
    }
    public static void to(ServerPlayer recipient, ServerPlayer owner, CompoundTag d) {
        // Unlike state, this reaches only recipient and tags the packet with owner's UUID, so one
        // player can be sent another player's state.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), new State(owner.m_20148_(), d));
    }
    /** Sends a visual effect to the player and everyone tracking them. */
    public static void effect(ServerPlayer p, int kind, Vec3 from, Vec3 to, int ticks) {
        // Nothing is checked here; values outside the decoder's limits are rejected by each
        // receiving client.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p),
                new Fx(p.m_20148_(), kind, from, to, ticks));
    }
}
