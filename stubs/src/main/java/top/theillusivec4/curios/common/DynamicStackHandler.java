// Stand-in for Curios (top.theillusivec4.curios.common.inventory.DynamicStackHandler): stores stacks and calls the curio callbacks.
package top.theillusivec4.curios.common;

import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class DynamicStackHandler implements IDynamicStackHandler {
    private final CuriosInventory inventory;
    private final String identifier;
    private final ItemStack[] stacks;

    public DynamicStackHandler(CuriosInventory inventory, String identifier, int size) {
        this.inventory = inventory;
        this.identifier = identifier;
        this.stacks = new ItemStack[size];
        java.util.Arrays.fill(this.stacks, ItemStack.f_41583_);
    }

    private SlotContext context(int slot) {
        return new SlotContext(this.identifier, this.inventory.getWearer(), slot, false, true);
    }

    @Override
    public int getSlots() {
        return this.stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return this.stacks[slot];
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        ItemStack previous = this.stacks[slot];
        ItemStack next = stack == null ? ItemStack.f_41583_ : stack;
        this.stacks[slot] = next;
        // This stub calls onUnequip and onEquip as soon as the slot is set, while Curios finds the
        // change on the wearer's next tick and calls them there.
        if (previous == next) return;
        if (!previous.m_41619_() && previous.m_41720_() instanceof ICurioItem curio) curio.onUnequip(this.context(slot), next, previous);
        if (!next.m_41619_() && next.m_41720_() instanceof ICurioItem curio) curio.onEquip(this.context(slot), previous, next);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_() || !this.stacks[slot].m_41619_() || !this.isItemValid(slot, stack)) return stack;
        if (!simulate) {
            ItemStack placed = stack.m_41777_();
            placed.m_41764_(1);
            this.setStackInSlot(slot, placed);
        }
        ItemStack rest = stack.m_41777_();
        rest.m_41774_(1);
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = this.stacks[slot];
        if (amount <= 0 || current.m_41619_()) return ItemStack.f_41583_;
        if (current.m_41720_() instanceof ICurioItem curio && !curio.canUnequip(this.context(slot), current)) return ItemStack.f_41583_;
        if (!simulate) this.setStackInSlot(slot, ItemStack.f_41583_);
        return current;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 1;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return !(stack.m_41720_() instanceof ICurioItem curio) || curio.canEquip(this.context(slot), stack);
    }
}
