// Stand-in for Minecraft 1.20.1 (net.minecraft.world.scores.Team): only what is called.
package net.minecraft.world.scores;

public abstract class Team {
    public boolean m_83536_(Team other) { return other != null && this == other; }

    public enum Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }
}
