// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.ChestMenu): only what is called.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int id, Inventory playerInventory, Container container, int rows) {
        super(type, id);
        this.container = container;
        this.containerRows = rows;
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        int offset = (rows - 4) * 18;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18 + offset));
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(playerInventory, col, 8 + col * 18, 161 + offset));
    }

    @Override public boolean m_6875_(Player player) { return container.m_6542_(player); }

    @Override public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        int chest = containerRows * 9;
        int from = index < chest ? chest : 0, to = index < chest ? f_38839_.size() : chest;
        // Only empty slots that accept the stack take it, whole and in slot order; the game first
        // tops up matching stacks and fills the player's slots from the end.
        for (int i = from; i < to && !stack.m_41619_(); i++) {
            Slot target = f_38839_.get(i);
            if (target.m_6657_() || !target.m_5857_(stack)) continue;
            target.m_5852_(stack.m_41620_(stack.m_41613_()));
        }
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        return stack.m_41613_() == original.m_41613_() ? ItemStack.f_41583_ : original;
    }

}
