// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.ChestBlockEntity): a single chest's 27 slots,
// opened as a three-row chest menu.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    /**
     * An ArrayList accepts null in set, unlike Minecraft's NonNullList, which rejects it.
     */
    private final List<ItemStack> f_59073_ = new ArrayList<>(Collections.nCopies(27, ItemStack.f_41583_));

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58918_, pos, state); }

    @Override protected List<ItemStack> m_7086_() { return f_59073_; }
    @Override protected AbstractContainerMenu m_6555_(int id, Inventory inventory) { return new ChestMenu(MenuType.f_39959_, id, inventory, this, 3); }
    @Override protected Component m_6820_() { return Component.m_237115_("container.chest"); }
}
