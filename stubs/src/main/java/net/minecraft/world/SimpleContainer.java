// Stand-in for Minecraft 1.20.1 (net.minecraft.world.SimpleContainer): only what is called.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
    }

    @Override public int m_6643_() { return size; }
    @Override public boolean m_7983_() {
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }
    @Override public ItemStack m_8020_(int index) { return index >= 0 && index < size ? items.get(index) : ItemStack.f_41583_; }
    @Override public ItemStack m_7407_(int index, int count) {
        ItemStack stack = m_8020_(index);
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(count);
        m_6596_();
        return taken;
    }
    @Override public ItemStack m_8016_(int index) {
        ItemStack stack = m_8020_(index);
        if (stack.m_41619_()) return ItemStack.f_41583_;
        items.set(index, ItemStack.f_41583_);
        return stack;
    }
    /**
     * Stores the stack as given, where the game's setItem first cuts a stack above the maximum
     * stack size down to that size.
     */
    @Override public void m_6836_(int index, ItemStack stack) {
        items.set(index, stack);
        m_6596_();
    }
    /**
     * Empty, where the game's setChanged notifies each added listener.
     */
    @Override public void m_6596_() {}
    @Override public boolean m_6542_(Player player) { return true; }
    @Override public void m_6211_() {
        Collections.fill(items, ItemStack.f_41583_);
        m_6596_();
    }
}
