/*
 * A SimpleChannel carries two server-to-client messages. State is an owner UUID with a data tag,
 * and Fx is a visual effect with a kind, two points and a duration. Each arriving message is
 * passed to DoomClient on the client main thread. state broadcasts a player's tag to that player
 * and everyone tracking them, to sends a subject's tag to one target, and effect splits long
 * kind-6 effects before broadcasting. init must run before any send.
 */
package net.milator;

import java.util.List;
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
import net.milator.client.DoomClient;

public final class DoomNetwork {
  public record State(UUID owner, CompoundTag data) {}
  public record Fx(UUID owner, int kind, Vec3 from, Vec3 to, int ticks) {}
  /**
   * Both sides must report protocol "2", or the accept predicates refuse the connection.
   */
  private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("sbs", "doctor_doom"), () -> "2", "2"::equals, "2"::equals);
  public static void init() {
    // Id 0 encodes the UUID and then the tag, and decodes them in the same order.
    CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder((message, buffer) -> { buffer.m_130077_(message.owner); buffer.m_130079_(message.data); }).decoder(buffer -> new State(buffer.m_130259_(), buffer.m_130260_())).consumerMainThread((message, context) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DoomClient.state(message)); context.get().setPacketHandled(true); }).add();
    // Id 1 writes the UUID, kind as one byte, from x/y/z, to x/y/z, then ticks, and reads them in
    // that order. The decoder throws on a kind above 12, ticks outside 1 to 140, any non-finite
    // coordinate, or endpoints more than 80 apart (6400 squared).
    CHANNEL.messageBuilder(Fx.class, 1, NetworkDirection.PLAY_TO_CLIENT).encoder((message, buffer) -> { buffer.m_130077_(message.owner); buffer.writeByte(message.kind); for (Vec3 point : new Vec3[]{message.from, message.to}) { buffer.writeDouble(point.f_82479_); buffer.writeDouble(point.f_82480_); buffer.writeDouble(point.f_82481_); } buffer.m_130130_(message.ticks); }).decoder(buffer -> { UUID owner = buffer.m_130259_(); int kind = buffer.readUnsignedByte(); Vec3 from = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()); Vec3 to = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()); int ticks = buffer.m_130242_(); if (kind > 12 || ticks < 1 || ticks > 140 || !Double.isFinite(from.m_82556_() + to.m_82556_()) || from.m_82557_(to) > 80 * 80) throw new IllegalArgumentException("Doom visual bounds"); return new Fx(owner, kind, from, to, ticks); }).consumerMainThread((message, context) -> { DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DoomClient.effect(message)); context.get().setPacketHandled(true); }).add();
  }
  /**
   * The subject UUID is the sender player's own.
   */
  public static void state(ServerPlayer player, CompoundTag data) { CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new State(player.m_20148_(), data)); }
  public static void to(ServerPlayer target, ServerPlayer subject, CompoundTag data) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> target), new State(subject.m_20148_(), data)); }
  /**
   * Splits kind 6 into two single-point effects, one at each end, so it passes the 80-block
   * decoder check. For example, from (0,0,0) to (100,0,0) gives 10000 > 6400, which yields two
   * messages. Other kinds pass through unchanged.
   */
  static List<Fx> bounded(UUID owner, int kind, Vec3 from, Vec3 to, int ticks) { return kind == 6 && from.m_82557_(to) > 80 * 80 ? List.of(new Fx(owner, kind, from, from, ticks), new Fx(owner, kind, to, to, ticks)) : List.of(new Fx(owner, kind, from, to, ticks)); }
  public static void effect(ServerPlayer player, int kind, Vec3 from, Vec3 to, int ticks) { for (Fx message : bounded(player.m_20148_(), kind, from, to, ticks)) CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), message); }
}
