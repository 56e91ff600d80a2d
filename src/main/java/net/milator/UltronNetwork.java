/*
 * Opens the "sbs:ultron" SimpleChannel and registers two server-to-client messages: State with id
 * 0 and Effect with id 1. Each has a fixed field order in encoder and decoder, and its main-thread
 * handler forwards to UltronClient only on the client dist. sync and effect send to the given
 * player and to everyone tracking that player.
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
import net.milator.client.UltronClient;

public final class UltronNetwork {
  /**
   * Both sides must report exactly "1", or the connection rejects the channel.
   */
  static final SimpleChannel CH = NetworkRegistry.newSimpleChannel(new ResourceLocation("sbs", "ultron"),
      () -> "1", v -> "1".equals(v), v -> "1".equals(v));

  public record State(UUID owner, boolean mask, int heat, int flags, int units, int directive) {}
  public record Effect(UUID owner, int kind, Vec3 from, Vec3 to, int ticks) {}

  public static void init() {
    CH.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((p, b) -> {
          b.m_130077_(p.owner);
          b.writeBoolean(p.mask);
          // Each of these four fields travels as one byte and decodes unsigned, so only 0 to 255
          // survive; for example 300 arrives as 44.
          b.writeByte(p.heat);
          b.writeByte(p.flags);
          b.writeByte(p.units);
          b.writeByte(p.directive);
        })
        .decoder(b -> new State(b.m_130259_(), b.readBoolean(), b.readUnsignedByte(),
            b.readUnsignedByte(), b.readUnsignedByte(), b.readUnsignedByte()))
        .consumerMainThread((p, c) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> UltronClient.state(p));
          // Marked handled on every side, even where the client call does not run.
          c.get().setPacketHandled(true);
        }).add();

    CH.messageBuilder(Effect.class, 1, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((p, b) -> {
          b.m_130077_(p.owner);
          b.writeByte(p.kind);
          // Writes from before to, three doubles each, in the order the decoder reads them.
          for (Vec3 v : new Vec3[]{p.from, p.to}) { b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_); }
          b.m_130130_(p.ticks);
        })
        .decoder(b -> {
          Effect effect = new Effect(b.m_130259_(), b.readUnsignedByte(),
              new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
              new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.m_130242_());
          // Reject malformed or oversized effects before they reach the client
          if (effect.kind > 10 || effect.ticks < 1 || effect.ticks > 160
              || !Double.isFinite(effect.from.m_82556_() + effect.to.m_82556_())
              || effect.from.m_82557_(effect.to) > 256D * 256D)
            throw new IllegalArgumentException("Ultron effect bounds");
          return effect;
        })
        .consumerMainThread((p, c) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> UltronClient.effect(p));
          c.get().setPacketHandled(true);
        }).add();
  }

  static void sync(ServerPlayer player, State state) {
    // Reaches the player and every client tracking that player.
    CH.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), state);
  }

  public static void effect(ServerPlayer player, int kind, Vec3 from, Vec3 to, int ticks) {
    CH.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new Effect(player.m_20148_(), kind, from, to, ticks));
  }
}
