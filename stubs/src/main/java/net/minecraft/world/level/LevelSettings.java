// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.LevelSettings): only what is called.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

/**
 * The settings are stored, but this stub offers no getters to read them back.
 */
public final class LevelSettings {
    private final String levelName;
    private final GameType gameType;
    private final boolean hardcore;
    private final Difficulty difficulty;
    private final boolean allowCommands;
    private final GameRules gameRules;
    private final WorldDataConfiguration dataConfiguration;

    public LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty, boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
        this.levelName = levelName; this.gameType = gameType; this.hardcore = hardcore; this.difficulty = difficulty;
        this.allowCommands = allowCommands; this.gameRules = gameRules; this.dataConfiguration = dataConfiguration;
    }

}
