/*
 * Registers one client-bound State message on its own channel and sends it either to a single
 * player or to a player plus every client tracking them. init must run before sync or to, because
 * the message type is only added to the channel there; on arrival the decoded State is handed to
 * RogueClient on the main thread.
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
import net.milator.client.RogueClient;

/** Sends rogue echo state to clients. */
public final class RogueNetwork {
    /**
     * The accept predicates compare against the literal "1", so a peer whose channel version
     * string differs is refused.
     */
    private static final SimpleChannel CH = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbs", "rogue"), () -> "1", "1"::equals, "1"::equals);

    public record State(UUID owner, UUID target, String power, int remaining, int suppression,
                        int progress, int color, String move, String title, List<String> unlocked) {}

    public static void init() {
        // Field order here is the wire format: the decoder reads the same fields in the same
        // order, so adding or reordering a field means changing both lambdas together.
        CH.messageBuilder(State.class, 0, NetworkDirection.PLAY_TO_CLIENT).encoder((s, b) -> {
            b.m_130077_(s.owner);
            b.m_130077_(s.target);
            b.m_130072_(s.power, 256);
            b.m_130130_(s.remaining);
            b.m_130130_(s.suppression);
            b.m_130130_(s.progress);
            b.writeInt(s.color);
            b.m_130072_(s.move, 128);
            b.m_130072_(s.title, 256);
            b.m_130130_(s.unlocked.size());
            for (String move : s.unlocked) b.m_130072_(move, 128);
        }).decoder(b -> {
            UUID owner = b.m_130259_(), target = b.m_130259_();
            String power = b.m_130136_(256);
            int remaining = b.m_130242_(), suppression = b.m_130242_(), progress = b.m_130242_(), color = b.readInt();
            String move = b.m_130136_(128), title = b.m_130136_(256);
            int size = b.m_130242_();
            // A bad count is rejected before the loop runs; 129 or -1 throws, while 0 yields an
            // empty list.
            if (size < 0 || size > 128) throw new IllegalArgumentException("Rogue echo size");
            List<String> unlocked = new ArrayList<>();
            for (int i = 0; i < size; i++) unlocked.add(b.m_130136_(128));
            return new State(owner, target, power, remaining, suppression, progress, color, move, title, unlocked);
        }).consumerMainThread((s, c) -> {
            // The client call sits behind DistExecutor so RogueClient is only reached on the
            // physical client.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RogueClient.state(s));
            c.get().setPacketHandled(true);
        }).add();
    }

    /**
     * Reaches the target and every client tracking that entity.
     */
    public static void sync(ServerPlayer target, State s) {
        CH.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> target), s);
    }

    public static void to(ServerPlayer player, State s) {
        CH.send(PacketDistributor.PLAYER.with(() -> player), s);
    }
}
