// Stand-in for Palladium's power sync messages. Client and server share this JVM, so the server copies
// a local player's superpower ids, holders and ability/energy state onto the client's player each tick,
// the client's ability key presses and jumps reach the server, and a flight type set on either copy reaches the other.
package net.threetag.palladium.network;

import java.util.ArrayList;
import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.LocalConnection;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.power.DefaultPowerHolder;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.util.property.PalladiumProperties;

public final class PalladiumSync {
    private PalladiumSync() {}

    /** Copies the server player's powers onto the client's copy of that player. */
    public static void toClient(ServerPlayer server, LivingEntity client) {
        if (client == null || client == server || !client.m_20148_().equals(server.m_20148_())) return;
        var ids = new ArrayList<>(PalladiumProperties.SUPERPOWER_IDS.get(server));
        var serverHandler = PowerManager.getPowerHandler(server).orElseThrow();
        var snapshots = new java.util.LinkedHashMap<ResourceLocation, Object[]>();
        for (var entry : serverHandler.getPowerHolders().entrySet())
            snapshots.put(entry.getKey(), new Object[] {entry.getValue().getPower(), entry.getValue().toNBT(false)});
        LocalConnection.clientExecutor.execute(() -> {
            PalladiumProperties.SUPERPOWER_IDS.set(client, ids);
            var clientHandler = PowerManager.getPowerHandler(client).orElseThrow();
            for (ResourceLocation id : new HashSet<>(clientHandler.getPowerHolders().keySet())) {
                if (!snapshots.containsKey(id)) clientHandler.removePowerHolder(id);
            }
            for (var entry : snapshots.entrySet()) {
                var power = (net.threetag.palladium.power.Power) entry.getValue()[0];
                IPowerHolder holder = clientHandler.getPowerHolders().get(entry.getKey());
                if (holder == null || holder.getPower() != power) {
                    holder = new DefaultPowerHolder(client, power, (entity, p) -> true);
                    clientHandler.setPowerHolder(power, holder);
                }
                holder.fromNBT((net.minecraft.nbt.CompoundTag) entry.getValue()[1]);
            }
        });
    }

    /** Hands a client key press to the matching ability of the server's copy of the local player. */
    public static void keyPressed(ResourceLocation power, String ability, boolean pressed) {
        LocalConnection.serverExecutor.execute(() -> {
            ServerPlayer player = LocalConnection.clientPlayerOnServer.get();
            if (player == null) return;
            PowerManager.getPowerHandler(player).map(h -> h.getPowerHolders().get(power))
                    .map(h -> h.getAbilities().get(ability))
                    .ifPresent(instance -> instance.keyPressed(player, pressed));
        });
    }

    /** The local player pressed jump: its server copy's flight handler hears of it. */
    public static void jump() {
        LocalConnection.serverExecutor.execute(() -> {
            ServerPlayer player = LocalConnection.clientPlayerOnServer.get();
            if (player != null) player.palladium$getFlightHandler().jump();
        });
    }

    /** Hands a flight type set on one copy of the local player to its other copy (client or server). */
    public static void flightType(Player player, FlightHandler.FlightType type) {
        if (player instanceof ServerPlayer server) {
            if (LocalConnection.isLocalClient.test(server)) LocalConnection.clientExecutor.execute(() -> {
                Minecraft minecraft = Minecraft.m_91087_();
                if (minecraft != null && minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(server.m_20148_()))
                    minecraft.f_91074_.palladium$getFlightHandler().setFlightType(type);
            });
        } else if (player.m_9236_().f_46443_) {
            LocalConnection.serverExecutor.execute(() -> {
                ServerPlayer server = LocalConnection.clientPlayerOnServer.get();
                if (server != null && server.m_20148_().equals(player.m_20148_())) server.palladium$getFlightHandler().setFlightType(type);
            });
        }
    }
}
