// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.CraftingTableBlock): using it opens the crafting menu.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class CraftingTableBlock extends Block {
    private static final Component f_52223_ = Component.m_237115_("container.crafting");

    public CraftingTableBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Minecraft also awards the interact-with-crafting-table statistic here, which this stub
        // skips.
        player.m_5893_(new SimpleMenuProvider((id, inventory, user) -> new CraftingMenu(id, inventory), f_52223_));
        return InteractionResult.CONSUME;
    }
}
