// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerBossEvent): only what is called.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        super(java.util.UUID.randomUUID(), name, color, overlay);
    }

    /**
     * Only records the player here, with no boss bar packet sent, unlike the game.
     */
    public void m_6543_(ServerPlayer player) { players.add(player); }
    public void m_6539_(ServerPlayer player) { players.remove(player); }
    public void m_7706_() { players.clear(); }
    public Collection<ServerPlayer> m_8324_() { return Collections.unmodifiableSet(players); }
}
