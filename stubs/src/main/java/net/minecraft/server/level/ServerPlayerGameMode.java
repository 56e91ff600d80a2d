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

    /** useItem: refused for spectators, items on cooldown and a cancelled right-click event; the result stack replaces the held one. */
    public net.minecraft.world.InteractionResult m_6261_(ServerPlayer player, net.minecraft.world.level.Level level, net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || player.m_36335_().m_41519_(stack.m_41720_())) return net.minecraft.world.InteractionResult.PASS;
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem(player, hand))) return net.minecraft.world.InteractionResult.PASS;
        var holder = stack.m_41682_(level, player, hand);
        var result = holder.m_19095_();
        if (result != stack) player.m_21008_(hand, result);
        if (result.m_41619_()) player.m_21008_(hand, net.minecraft.world.item.ItemStack.f_41583_);
        return holder.m_19089_();
    }
}
