// Stand-in for Minecraft 1.20.1 (net.minecraft.world.scores.Scoreboard): only what is called.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();


    /** addPlayerTeam: fails for a name already taken, as in the game. */
    public PlayerTeam m_83492_(String name) {
        if (teamsByName.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    public boolean m_6546_(String player, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(player);
        if (old != null) old.m_6809_().remove(player);
        teamsByPlayer.put(player, team);
        team.m_6809_().add(player);
        return true;
    }

    public PlayerTeam m_83500_(String player) { return teamsByPlayer.get(player); }
}
