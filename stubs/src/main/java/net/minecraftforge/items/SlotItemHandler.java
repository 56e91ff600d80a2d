// Stand-in for Forge 47 (net.minecraftforge.items.SlotItemHandler): a menu slot backed by an IItemHandler.
package net.minecraftforge.items;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SlotItemHandler extends Slot {
    private final IItemHandler itemHandler;
    private final int index;

    public SlotItemHandler(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
        super(new Empty(), index, xPosition, yPosition);
        this.itemHandler = itemHandler;
        this.index = index;
    }

    public IItemHandler getItemHandler() { return itemHandler; }

    @Override
    public ItemStack m_7993_() { return itemHandler.getStackInSlot(index); }

    @Override
    public void m_5852_(ItemStack stack) {
        // A handler that is not IItemHandlerModifiable is skipped silently here, whereas Forge's
        // slot casts it unconditionally and so throws ClassCastException.
        if (itemHandler instanceof IItemHandlerModifiable modifiable) modifiable.setStackInSlot(index, stack);
        m_6654_();
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return !stack.m_41619_() && itemHandler.isItemValid(index, stack);
    }

    /** The slot's vanilla container is unused: the item handler holds the stacks. */
    private static final class Empty implements Container {
        @Override public int m_6643_() { return 0; }
        @Override public boolean m_7983_() { return true; }
        @Override public ItemStack m_8020_(int index) { return ItemStack.f_41583_; }
        @Override public ItemStack m_7407_(int index, int count) { return ItemStack.f_41583_; }
        @Override public ItemStack m_8016_(int index) { return ItemStack.f_41583_; }
        @Override public void m_6836_(int index, ItemStack stack) {}
        @Override public void m_6596_() {}
        @Override public boolean m_6542_(Player player) { return true; }
        @Override public void m_6211_() {}
    }
}
