/*
 * Carries one-shot awakening visual effects from the server to nearby clients. init registers a
 * single client-bound Effect message and must run before effect is called. effect packs an aspect
 * ordinal, an effect kind, a position and a duration, then broadcasts them. The client handler
 * passes each message to AwakeningClient on the main thread.
 */
package net.milator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.AwakeningClient;

public final class AwakeningNetwork {
    /**
     * Both client and server accept only protocol version "1", so the channel refuses a peer that
     * reports any other version.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "awakening"), () -> "1", version -> "1".equals(version), version -> "1".equals(version));

    public record Effect(int aspect, String kind, Vec3 position, int ticks) {}

    public static void init() {
        CHANNEL.messageBuilder(Effect.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, output) -> {
                    // The aspect is written as one byte and read back unsigned, so ordinals from 0
                    // to 255 arrive unchanged.
                    output.writeByte(message.aspect);
                    output.m_130070_(message.kind);
                    output.writeDouble(message.position.f_82479_);
                    output.writeDouble(message.position.f_82480_);
                    output.writeDouble(message.position.f_82481_);
                    output.m_130130_(message.ticks);
                })
                .decoder(input -> new Effect(input.readUnsignedByte(), input.m_130136_(48),
                        new Vec3(input.readDouble(), input.readDouble(), input.readDouble()), input.m_130242_()))
                .consumerMainThread((message, context) -> {
                    // The client call sits behind the Dist check, so a dedicated server never
                    // loads the client class.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AwakeningClient.effect(message));
                    context.get().setPacketHandled(true);
                })
                .add();
    }

    public static void effect(ServerLevel level, AwakeningContent.Aspect aspect, String kind, Vec3 position, int ticks) {
        // Only players in the same dimension and within 80 blocks of the position receive the
        // packet.
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        position.f_82479_, position.f_82480_, position.f_82481_, 80.0, level.m_46472_())),
                new Effect(aspect.ordinal(), kind, position, ticks));
    }
}
