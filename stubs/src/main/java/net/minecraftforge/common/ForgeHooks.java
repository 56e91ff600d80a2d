// Stand-in for Forge 47 (net.minecraftforge.common.ForgeHooks): only what sbs calls.
package net.minecraftforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ForgeHooks {
    /** Fires BlockEvent.BreakEvent; returns -1 when the break is refused, else the experience to drop. */
    public static int onBlockBreakEvent(Level level, GameType gameType, ServerPlayer entityPlayer, BlockPos pos) {
        if (gameType == GameType.SPECTATOR) return -1;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), entityPlayer);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled() ? -1 : event.getExpToDrop();
    }

    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
        PlayerInteractEvent.RightClickBlock evt = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec);
        MinecraftForge.EVENT_BUS.post(evt);
        return evt;
    }
}
