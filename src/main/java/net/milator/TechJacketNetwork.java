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
import net.milator.client.TechJacketClient;

/** Server-to-client Tech Jacket state and visual effect packets. */
public final class TechJacketNetwork {
    /**
     * Both sides accept only version "1"; a change to either packet's wire layout needs all three
     * strings bumped together.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "tech_jacket"), () -> "1", "1"::equals, "1"::equals);

    /** One owner's jacket state, as built by TechJacketService.snapshot. */
    public record State(UUID owner, CompoundTag data) {}
    /** Visual effect: kind 1 to 4, start, end and duration in ticks. */
    public record Fx(int kind, Vec3 from, Vec3 to, int ticks) {}

    public static void init() {
        // Ids 0 and 1 identify the messages on the wire and must match on both sides.
        CHANNEL.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((m, b) -> { b.m_130077_(m.owner); b.m_130079_(m.data); })
                .decoder(b -> new State(b.m_130259_(), b.m_130260_()))
                .consumerMainThread((m, c) -> {
                    // DistExecutor keeps TechJacketClient from being loaded on a dedicated server.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TechJacketClient.state(m));
                    c.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(Fx.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((m, b) -> {
                    // Field order in the encoder must match the reads in the decoder exactly.
                    b.writeByte(m.kind);
                    for (Vec3 v : new Vec3[]{m.from, m.to}) { b.writeDouble(v.f_82479_); b.writeDouble(v.f_82480_); b.writeDouble(v.f_82481_); }
                    b.m_130130_(m.ticks);
                })
                // Range checks are left to TechJacketClient.effect, which drops anything out of
                // bounds.
                .decoder(b -> new Fx(b.readUnsignedByte(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                        new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.m_130242_()))
                .consumerMainThread((m, c) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TechJacketClient.effect(m));
                    c.get().setPacketHandled(true);
                })
                .add();
    }

    /** Sends the player's snapshot to the player and to every client tracking them. */
    public static void sync(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new State(player.m_20148_(), TechJacketService.snapshot(player)));
    }

    /** Sends the owner's snapshot to one watcher only, such as a player who has just started tracking them. */
    public static void to(ServerPlayer watcher, ServerPlayer owner) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> watcher),
                new State(owner.m_20148_(), TechJacketService.snapshot(owner)));
    }

    /**
     * Recipients are chosen within 64 blocks of the player in its dimension, not of the effect's
     * endpoints.
     */
    public static void effect(ServerPlayer player, int kind, Vec3 from, Vec3 to, int ticks) {
        CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                player.m_20185_(), player.m_20186_(), player.m_20189_(), 64, player.m_9236_().m_46472_())),
                new Fx(kind, from, to, ticks));
    }
}
