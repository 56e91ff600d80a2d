/*
 * Lets code inside a begin/end bracket postpone per-player actions until the end of the current
 * server tick or an explicit flush. The bracket depth is per thread, while the pending map is
 * shared and keyed by player UUID, so each player holds at most one action. Every begin should be
 * paired with an end; flush and server stop also reset the depth.
 */
package net.milator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sbs")
public final class DeadmanTransitions {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    private record Pending(ServerPlayer player, Runnable action) {}
    private static final Map<UUID, Pending> PENDING = new LinkedHashMap<>();

    public static void begin() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static void end() {
        var remaining = DEPTH.get() - 1;
        if (remaining <= 0) DEPTH.remove(); else DEPTH.set(remaining);
    }

    /**
     * Returns false outside a bracket so the caller runs the action itself. A true coalesce keeps
     * the newest action for the player, and false keeps the first one queued.
     */
    static boolean defer(ServerPlayer player, Runnable runnable, boolean coalesce) {
        if (DEPTH.get() == 0) return false;
        var pending = new Pending(player, runnable);
        if (coalesce) PENDING.put(player.m_20148_(), pending);
        else PENDING.putIfAbsent(player.m_20148_(), pending);
        return true;
    }

    static void cancel(ServerPlayer player) {
        PENDING.remove(player.m_20148_());
    }

    public static void flush() {
        DEPTH.remove();
        // The depth is reset first, so an action that calls defer runs inline. Actions are copied
        // and the map cleared before running in queue order, and players for which m_213877_ is
        // true are skipped.
        var actions = List.copyOf(PENDING.values());
        PENDING.clear();
        for (var action : actions) if (!action.player.m_213877_()) action.action.run();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) flush();
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        PENDING.clear();
        DEPTH.remove();
    }
}
