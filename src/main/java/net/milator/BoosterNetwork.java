/*
 * Sends booster navigation data to one client. open wraps a CompoundTag in a Nav message for a
 * single player, and the client handler passes it to BoosterClient.open on the main thread. init
 * must register the message before open is used.
 */
package net.milator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.BoosterClient;

public final class BoosterNetwork {
    /**
     * Both sides must report protocol version "1".
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "booster"), () -> "1", version -> "1".equals(version),
            version -> "1".equals(version));

    record Nav(CompoundTag data) {
    }

    public static void init() {
        CHANNEL.messageBuilder(Nav.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, output) -> output.m_130079_(message.data))
                .decoder(input -> new Nav(input.m_130260_()))
                .consumerMainThread((message, context) -> {
                    // The Dist check keeps the client class off a dedicated server.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BoosterClient.open(message.data));
                    context.get().setPacketHandled(true);
                }).add();
    }

    public static void open(ServerPlayer player, CompoundTag tag) {
        // Only this player receives the tag.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Nav(tag));
    }
}
