/*
 * Registers two server-to-client messages on a Forge channel and gives the server three ways to
 * send them. State pairs a player's UUID with an NBT compound, and Effect carries two int ids, a
 * kind string, two positions and a tick count. Each message is decoded on the client and handed to
 * ClayfaceClient on the main thread, and init must run before any send.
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
import net.milator.client.ClayfaceClient;

public final class ClayfaceNetwork {
  /**
   * Version "1" is the only one accepted on either side.
   */
  static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("sbs", "clayface"), () -> "1", v -> "1".equals(v), v -> "1".equals(v));
  public record State(UUID player, CompoundTag data) {}
  public record Effect(int owner, int target, String kind, Vec3 start, Vec3 end, int ticks) {}
  public static void init() {
    // Ids 0 and 1 must stay distinct, and each decoder must read fields in the same order its
    // encoder writes them.
    CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder((m,b) -> { b.m_130077_(m.player); b.m_130079_(m.data); }).decoder(b -> new State(b.m_130259_(), b.m_130260_())).consumerMainThread((m,c) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClayfaceClient.state(m)); c.get().setPacketHandled(true); }).add();
    CHANNEL.messageBuilder(Effect.class, 1, NetworkDirection.PLAY_TO_CLIENT).encoder((m,b) -> { b.writeInt(m.owner); b.writeInt(m.target); b.m_130070_(m.kind); b.writeDouble(m.start.f_82479_); b.writeDouble(m.start.f_82480_); b.writeDouble(m.start.f_82481_); b.writeDouble(m.end.f_82479_); b.writeDouble(m.end.f_82480_); b.writeDouble(m.end.f_82481_); b.m_130130_(m.ticks); }).decoder(b -> new Effect(b.readInt(), b.readInt(), b.m_130136_(24), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.m_130242_())).consumerMainThread((m,c) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClayfaceClient.effect(m)); c.get().setPacketHandled(true);}).add();
  }
  /**
   * Goes to the player and to every client tracking that player.
   */
  public static void state(ServerPlayer player, CompoundTag data) { CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new State(player.m_20148_(), data)); }
  /**
   * Sends one player's state to a single other client only.
   */
  public static void to(ServerPlayer target, ServerPlayer subject, CompoundTag data) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new State(subject.m_20148_(), data)); }
  /**
   * Reaches clients within 72 blocks of start in the source's dimension, and owner is set to the
   * source's entity id.
   */
  public static void effect(ServerPlayer source, int target, String kind, Vec3 start, Vec3 end, int ticks) { CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(start.f_82479_,start.f_82480_,start.f_82481_,72.0,source.m_9236_().m_46472_())), new Effect(source.m_19879_(), target, kind, start, end, ticks)); }
}
