/*
 * Server-to-client channel carrying Sight messages. init registers the encoder, a decoder that
 * bounds-checks every field, and a main-thread handler that calls BullseyeClient only on the
 * client dist. sync sends a Sight to the player and to everyone tracking them. Both sides must
 * report version "1".
 */
package net.milator;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.BullseyeClient;

public final class BullseyeNetwork {
  private static final String VERSION = "1";
  private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
      new ResourceLocation("sbs", "bullseye"), () -> VERSION,
      VERSION::equals, VERSION::equals);

  public record Sight(UUID owner, int target, int ticks, int cast) {}

  public static void init() {
    CHANNEL.messageBuilder(Sight.class, 0, NetworkDirection.PLAY_TO_CLIENT)
        .encoder((message, out) -> {
          // Field order here must match the decoder; target is a fixed int while ticks and cast
          // are var-ints.
          out.m_130077_(message.owner);
          out.writeInt(message.target);
          out.m_130130_(message.ticks);
          out.m_130130_(message.cast);
        })
        .decoder(in -> {
          var owner = in.m_130259_();
          int target = in.readInt();
          int ticks = in.m_130242_();
          int cast = in.m_130242_();
          // Out-of-range values (target below -1, ticks outside 0–240, cast outside 0–10) throw,
          // so the packet is rejected before it reaches the client code.
          if (target < -1 || ticks < 0 || ticks > 240
              || cast < 0 || cast > 10) {
            throw new IllegalArgumentException("Bullseye sight bounds");
          }
          return new Sight(owner, target, ticks, cast);
        })
        .consumerMainThread((message, context) -> {
          DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
              BullseyeClient.sight(message));
          context.get().setPacketHandled(true);
        })
        .add();
  }

  static void sync(ServerPlayer player, Sight sight) {
    CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), sight);
  }
}
