/*
 * Defines a two-message client-bound protocol on one Forge channel: State pairs a player UUID with
 * a tag, and Effect describes a visual between two points over a number of ticks. init must run
 * before any send, since it registers both message types and their codecs. The three static
 * senders pick different audiences: the subject and its trackers, one chosen receiver, or every
 * player within 72 blocks of a point.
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
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.RavenClient;

/** Small private protocol: states go to the player and its trackers; effects go to nearby players. */
public final class RavenNetwork {
    /**
     * Identifies the player by UUID, so the client can match it to any entity it knows.
     */
    public record State(UUID player, CompoundTag data) {}
    /**
     * Identifies the owner by an int from m_19879_, not a UUID; target is passed through
     * unchanged.
     */
    public record Effect(int owner, int target, String kind, Vec3 start, Vec3 end, int ticks) {}
    /**
     * Peers whose protocol string is not "1" fail both version checks and are rejected by the
     * channel.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("sbs", "raven"), () -> "1", "1"::equals, "1"::equals);
    /**
     * Registration order sets the ids, State 0 and Effect 1, so reordering these lines changes the
     * wire format.
     */
    public static void init(){
        int id = 0;
        // The handler runs on the main thread and reaches RavenClient only on the client dist, so
        // a dedicated server never calls it.
        CHANNEL.messageBuilder(State.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder((m,b)->{ b.m_130077_(m.player); b.m_130079_(m.data); }).decoder(b-> new State(b.m_130259_(), b.m_130260_())).consumerMainThread((m,c)->{ DistExecutor.unsafeRunWhenOn(Dist.CLIENT, ()-> ()->RavenClient.state(m)); c.get().setPacketHandled(true); }).add();
        // The decoder must read fields in exactly the order the encoder writes them: two ints, the
        // kind string, six doubles, then ticks.
        CHANNEL.messageBuilder(Effect.class, id++, NetworkDirection.PLAY_TO_CLIENT).encoder((m,b)->{ b.writeInt(m.owner); b.writeInt(m.target); b.m_130070_(m.kind); b.writeDouble(m.start.f_82479_); b.writeDouble(m.start.f_82480_); b.writeDouble(m.start.f_82481_); b.writeDouble(m.end.f_82479_); b.writeDouble(m.end.f_82480_); b.writeDouble(m.end.f_82481_); b.m_130130_(m.ticks);
        }).decoder(b-> new Effect(b.readInt(), b.readInt(), b.m_130136_(24), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.m_130242_())).consumerMainThread((m,c)->{ DistExecutor.unsafeRunWhenOn(Dist.CLIENT, ()-> ()->RavenClient.effect(m)); c.get().setPacketHandled(true); }).add();
    }
    /**
     * Sends one State to the player and to everyone tracking them.
     */
    public static void state(ServerPlayer player, CompoundTag data){ CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(()-> player), new State(player.m_20148_(), data)); }
    /**
     * Lets one receiver learn another player's data without broadcasting it.
     */
    public static void to(ServerPlayer receiver, ServerPlayer subject, CompoundTag data){ CHANNEL.send(PacketDistributor.PLAYER.with(()-> receiver), new State(subject.m_20148_(), data)); }
    /**
     * Delivers to players within 72 blocks of origin in the owner's current dimension, looked up
     * at send time.
     */
    public static void effect(ServerPlayer owner, int target, String kind, Vec3 origin, Vec3 dest, int ticks){ CHANNEL.send(PacketDistributor.NEAR.with(()-> new PacketDistributor.TargetPoint(origin.f_82479_, origin.f_82480_, origin.f_82481_, 72.0, owner.m_9236_().m_46472_())), new Effect(owner.m_19879_(), target, kind, origin, dest, ticks)); }
}
