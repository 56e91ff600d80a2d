// Stand-in for Minecraft 1.20.1 (net.minecraft.world.scores.PlayerTeam): only what is called.
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new HashSet<>();
    private Team.Visibility nameTagVisibility = Team.Visibility.ALWAYS;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public Set<String> m_6809_() { return players; }
    /**
     * Unlike the game, the scoreboard is not told of this change.
     */
    public void m_83346_(Team.Visibility visibility) { this.nameTagVisibility = visibility; }
}
