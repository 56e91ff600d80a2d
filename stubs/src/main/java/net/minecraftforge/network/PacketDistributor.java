// Stand-in for Forge 47 (net.minecraftforge.network.PacketDistributor): only what is called. A target
// resolves to the server players that receive a packet (or to the server).
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((d, s) -> List.of(s.get()), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>((d, s) -> {
        TargetPoint tp = s.get();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (p == tp.excluded || !p.m_9236_().m_46472_().equals(tp.dim)) continue;
            double dx = tp.x - p.m_20185_(), dy = tp.y - p.m_20186_(), dz = tp.z - p.m_20189_();
            if (dx * dx + dy * dy + dz * dz < tp.r2 * tp.r2) out.add(p);
        }
        return out;
    }, NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((d, s) -> players(), NetworkDirection.PLAY_TO_CLIENT);
    /**
     * Forge sends to the client's server connection; here the target lists no players, and
     * SimpleChannel.send hands PLAY_TO_SERVER targets to sendToServer instead.
     */
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>((d, s) -> List.of(), NetworkDirection.PLAY_TO_SERVER);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((d, s) -> tracking(s.get(), true), NetworkDirection.PLAY_TO_CLIENT);

    private final BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> resolver;
    private final NetworkDirection direction;

    PacketDistributor(BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> resolver, NetworkDirection direction) {
        this.resolver = resolver;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> resolver.apply(this, input), direction);
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> resolver.apply(this, () -> null), direction);
    }

    private static List<ServerPlayer> players() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }

    /** The players tracking the entity in its level; the entity itself when asked. */
    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        if (entity.m_9236_() instanceof ServerLevel level) out.addAll(level.trackers(entity));
        if (self && entity instanceof ServerPlayer sp && !out.contains(sp)) out.add(sp);
        return out;
    }

    /**
     * Unlike Forge's target, which sends a built packet through the players' connections, this one
     * only resolves to a list of server players, recomputed at each players() call.
     */
    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;
        private final NetworkDirection direction;

        PacketTarget(Supplier<List<ServerPlayer>> players, NetworkDirection direction) {
            this.players = players;
            this.direction = direction;
        }

        public NetworkDirection getDirection() { return direction; }

        public List<ServerPlayer> players() { return players.get(); }
    }

    public static final class TargetPoint {
        private final ServerPlayer excluded;
        private final double x, y, z, r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this(null, x, y, z, r2, dim);
        }
    }
}
