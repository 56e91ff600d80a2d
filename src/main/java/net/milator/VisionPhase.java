/*
 * Suspends and restores a player's physics while VisionService reports them phased. refresh saves
 * the prior f_19794_ and gravity values once in FLAGS, then forces the phased settings on every
 * call. restore puts the saved values back when phasing ends unless another effect still holds the
 * player. FLAGS is synchronized and keyed by object identity.
 */
package net.milator;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.milator.mixin.ConnectionFloatingAccessor;

public final class VisionPhase {
    record Flags(boolean physics, boolean gravity) {}
    static final Map<Player, Flags> FLAGS = Collections.synchronizedMap(new IdentityHashMap<>());
    public static void refresh(Player player) {
        if (VisionService.phased(player)) {
            // computeIfAbsent keeps the first snapshot, so repeated calls while phased never
            // capture the already-forced values.
            FLAGS.computeIfAbsent(player, existing -> new Flags(player.f_19794_, player.m_20068_()));
            player.f_19794_ = true; player.m_20242_(true); player.f_19789_ = 0; player.m_6853_(false); player.m_20282_(false);
            if (player instanceof ServerPlayer serverPlayer && serverPlayer.f_8906_ instanceof ConnectionFloatingAccessor floating) {
                floating.skipzSetFloating(false); floating.skipzSetFloatingTicks(0);
            }
        } else restore(player);
    }
    public static void restore(Player player) {
        Flags flags = FLAGS.remove(player); if (flags == null) return;
        // If DeadmanGhost or NegativeManService still hold the player, the saved entry is
        // discarded without being reapplied; f_19794_ stays set while m_5833_ is true, whatever
        // was saved.
        if (DeadmanGhost.active(player) || NegativeManService.projecting(player)) return;
        player.f_19794_ = player.m_5833_() || flags.physics; player.m_20242_(flags.gravity); player.f_19789_ = 0;
    }
    /**
     * Keys are copied under the map's lock because iterating a synchronized map requires it and
     * restore removes entries; only players whose level has f_46443_ set are restored.
     */
    public static void clearClient() { List<Player> players; synchronized (FLAGS) { players = List.copyOf(FLAGS.keySet()); } for (Player player : players) if (player.m_9236_().f_46443_) restore(player); }
}
