// Stand-in for Minecraft 1.20.1 (net.minecraft.server.PlayerAdvancements): only what is called.
// A player's advancement progress, in memory (ServerPlayer.getAdvancements).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> {
            AdvancementProgress p = new AdvancementProgress();
            p.m_8198_(a);
            return p;
        });
    }

    /**
     * Only the criterion is marked here, with no rewards and no chat announcement when the
     * advancement completes, unlike the game.
     */
    public boolean m_135988_(Advancement advancement, String criterion) {
        return m_135996_(advancement).m_8196_(criterion);
    }
}
