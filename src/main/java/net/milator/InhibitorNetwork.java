/*
 * Sends the server's inhibitor compound for an entity to clients over a dedicated channel on
 * protocol "1". On the client, that compound replaces the entity's copy under
 * InhibitorService.KEY, so client code sees the same retired powers. sync sends a player's own
 * data to that player and to everyone tracking them, while send delivers one target's data to a
 * single player. init must run before either method so the State message is registered.
 */
package net.milator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class InhibitorNetwork {
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "inhibitor"), () -> "1", "1"::equals, "1"::equals);

    record State(int entity, CompoundTag data) {
    }

    public static void init() {
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    buffer.m_130130_(message.entity);
                    // The entity id and then the compound are written in the same order the
                    // decoder reads them.
                    buffer.m_130079_(message.data);
                })
                .decoder(buffer -> new State(buffer.m_130242_(), buffer.m_130260_()))
                .consumerMainThread((message, context) -> {
                    // Mirror the server-side inhibitor data onto the client copy of the entity.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                        ClientLevel level = Minecraft.m_91087_().f_91073_;
                        // Data for an entity the client has not loaded is dropped without error,
                        // and the packet is still marked handled.
                        if (level != null && level.m_6815_(message.entity) != null)
                            level.m_6815_(message.entity).getPersistentData().m_128365_(InhibitorService.KEY, message.data);
                    });
                    context.get().setPacketHandled(true);
                })
                .add();
    }

    public static void sync(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new State(player.m_19879_(), InhibitorService.data(player).m_6426_()));
    }

    public static void send(ServerPlayer player, LivingEntity target) {
        // Used when a player starts tracking an entity, so only that player needs the target's
        // data.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new State(target.m_19879_(), InhibitorService.data(target).m_6426_()));
    }
}
