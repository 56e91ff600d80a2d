/*
 * Sets up one channel with two server-to-client messages. Symptom passes a patient id, age, seed
 * and relief flag to PathogenClient.state. Scan passes paired entity ids and stage values to
 * PathogenClient.scan. init registers them as ids 0 and 1 and must run before any send. sync
 * delivers a Symptom to clients tracking the player as well as the player, while to and scan
 * deliver only to that player.
 */
package net.milator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.milator.client.PathogenClient;

public final class PathogenNetwork {
    /**
     * Both sides must report protocol "1"; the two equals checks refuse a peer with any other
     * version.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "pathogen"),
            () -> "1", "1"::equals, "1"::equals);

    public record Symptom(UUID patient, int age, long seed, boolean relief) {}
    /**
     * entities and stages are parallel lists. The encoder reads stages by the same index, so
     * stages must be at least as long as entities.
     */
    public record Scan(List<Integer> entities, List<Integer> stages) {}

    public static void init() {
        CHANNEL.messageBuilder(Symptom.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((msg, b) -> {
                    b.m_130077_(msg.patient); b.m_130130_(msg.age);
                    b.writeLong(msg.seed); b.writeBoolean(msg.relief);
                })
                .decoder(b -> new Symptom(b.m_130259_(), b.m_130242_(),
                        b.readLong(), b.readBoolean()))
                .consumerMainThread((msg, ctx) -> {
                    // The PathogenClient call is wrapped so it runs only on the client
                    // distribution.
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> PathogenClient.state(msg));
                    ctx.get().setPacketHandled(true);
                }).add();
        CHANNEL.messageBuilder(Scan.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((msg, b) -> {
                    // Wire layout: a count, then one entity value and one stage value for each
                    // index.
                    b.m_130130_(msg.entities.size());
                    for (int i = 0; i < msg.entities.size(); i++) {
                        b.m_130130_(msg.entities.get(i));
                        b.m_130130_(msg.stages.get(i));
                    }
                })
                .decoder(b -> {
                    int size = b.m_130242_();
                    // A count outside 0..32 fails decoding, so a Scan with 33 or more entries
                    // would be rejected by the receiving client.
                    if (size < 0 || size > 32)
                        throw new IllegalArgumentException("Pathogen scan size");
                    List<Integer> entities = new ArrayList<>(), stages = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        entities.add(b.m_130242_());
                        stages.add(b.m_130242_());
                    }
                    return new Scan(entities, stages);
                })
                .consumerMainThread((msg, ctx) -> {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> PathogenClient.scan(msg));
                    ctx.get().setPacketHandled(true);
                }).add();
    }

    public static void sync(ServerPlayer p, Symptom msg) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), msg);
    }

    public static void to(ServerPlayer p, Symptom msg) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), msg);
    }
    public static void scan(ServerPlayer p, Scan msg) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), msg);
    }
}
