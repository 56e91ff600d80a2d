// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerPlayerGameMode): only what sbs calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;   // player
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }

    public GameType m_9290_() { return gameModeForPlayer; }

    public boolean m_143473_(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = mode;
        var abilities = f_9245_.m_150110_();
        abilities.f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.f_35937_ = mode == GameType.CREATIVE;
        abilities.f_35934_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.f_35938_ = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        if (mode == GameType.SPECTATOR) abilities.f_35935_ = true;
        else if (!abilities.f_35936_) abilities.f_35935_ = false;
        f_9245_.m_6885_();
        return true;
    }

}
