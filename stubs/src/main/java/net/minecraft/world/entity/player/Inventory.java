// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player.Inventory): only what is called.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public final List<ItemStack> f_35974_ = new ArrayList<>(Arrays.asList(filled(INVENTORY_SIZE)));   // items
    public final List<ItemStack> f_35975_ = new ArrayList<>(Arrays.asList(filled(4)));                // armor
    public final List<ItemStack> f_35976_ = new ArrayList<>(Arrays.asList(filled(1)));                // offhand
    private final List<List<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;                                                                             // selected
    public final Player f_35978_;                                                                    // player
    private int timesChanged;

    public Inventory(Player player) { this.f_35978_ = player; }

    private static ItemStack[] filled(int n) {
        ItemStack[] a = new ItemStack[n];
        Arrays.fill(a, ItemStack.f_41583_);
        return a;
    }

    /**
     * Reads any main-list index; the game gives the empty stack unless the selection is a hotbar
     * slot from 0 to 8.
     */
    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }
    public ItemStack m_36052_(int slot) { return f_35975_.get(slot); }

    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    private int slotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpace(m_36056_(), stack)) return f_35977_;
        if (hasRemainingSpace(f_35976_.get(0), stack)) return 40;
        for (int i = 0; i < f_35974_.size(); i++) if (hasRemainingSpace(f_35974_.get(i), stack)) return i;
        return -1;
    }

    private boolean hasRemainingSpace(ItemStack into, ItemStack stack) {
        return !into.m_41619_() && into.m_41720_() == stack.m_41720_() && java.util.Objects.equals(into.m_41783_(), stack.m_41783_())
                && into.m_41741_() > 1 && into.m_41613_() < into.m_41741_();
    }

    /** Adds as much of the stack as fits; the stack shrinks by what went in. True if all of it went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        while (!stack.m_41619_()) {
            int slot = slotWithRemainingSpace(stack);
            if (slot < 0) slot = m_36062_();
            // No creative case: when nothing fits, the game empties the stack for a creative
            // player and returns true.
            if (slot < 0) break;
            ItemStack into = m_8020_(slot);
            if (into.m_41619_()) {
                // The whole stack goes into the empty slot, whatever its count; the game fills a
                // slot only up to the max stack size and carries on with the rest.
                m_6836_(slot, stack.m_41777_());
                stack.m_41764_(0);
            } else {
                int move = Math.min(stack.m_41613_(), into.m_41741_() - into.m_41613_());
                into.m_41764_(into.m_41613_() + move);
                stack.m_41774_(move);
            }
        }
        // Only a fully added stack gives true; the game returns true once any part went in.
        return stack.m_41619_();
    }

    /** Adds the stack, dropping what does not fit at the player's feet. */
    public void m_150079_(ItemStack stack) {
        m_36054_(stack);
        if (!stack.m_41619_()) f_35978_.m_36176_(stack, false);
    }

    public int m_18947_(Item item) {
        int count = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (s.m_41720_() == item) count += s.m_41613_();
        }
        return count;
    }

    private List<ItemStack> compartment(int[] index) {
        for (List<ItemStack> list : compartments) {
            if (index[0] < list.size()) return list;
            index[0] -= list.size();
        }
        return null;
    }

    @Override public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }

    @Override public boolean m_7983_() {
        for (List<ItemStack> list : compartments) for (ItemStack s : list) if (!s.m_41619_()) return false;
        return true;
    }

    @Override public ItemStack m_8020_(int index) {
        int[] i = {index};
        List<ItemStack> list = compartment(i);
        return list == null ? ItemStack.f_41583_ : list.get(i[0]);
    }

    @Override public ItemStack m_7407_(int index, int count) {
        ItemStack s = m_8020_(index);
        return s.m_41619_() || count <= 0 ? ItemStack.f_41583_ : s.m_41620_(count);
    }

    @Override public ItemStack m_8016_(int index) {
        int[] i = {index};
        List<ItemStack> list = compartment(i);
        if (list == null) return ItemStack.f_41583_;
        ItemStack s = list.get(i[0]);
        list.set(i[0], ItemStack.f_41583_);
        return s;
    }

    @Override public void m_6836_(int index, ItemStack stack) {
        int[] i = {index};
        List<ItemStack> list = compartment(i);
        if (list != null) list.set(i[0], stack);
    }

    @Override public void m_6596_() { timesChanged++; }
    @Override public boolean m_6542_(Player player) { return !f_35978_.m_213877_() && player.m_20280_(f_35978_) <= 64.0; }

    @Override public void m_6211_() {
        for (List<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.f_41583_);
    }

    public ListTag m_36026_(ListTag tag) {
        for (int i = 0; i < f_35974_.size(); i++) add(tag, i, f_35974_.get(i));
        for (int i = 0; i < f_35975_.size(); i++) add(tag, i + 100, f_35975_.get(i));
        for (int i = 0; i < f_35976_.size(); i++) add(tag, i + 150, f_35976_.get(i));
        return tag;
    }

    private static void add(ListTag tag, int slot, ItemStack stack) {
        if (stack.m_41619_()) return;
        CompoundTag t = new CompoundTag();
        t.m_128344_("Slot", (byte) slot);
        stack.m_41739_(t);
        tag.add(t);
    }

    public void m_36035_(ListTag tag) {
        m_6211_();
        for (int i = 0; i < tag.size(); i++) {
            CompoundTag t = tag.m_128728_(i);
            int slot = t.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(t);
            if (stack.m_41619_()) continue;
            if (slot < f_35974_.size()) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < f_35975_.size() + 100) f_35975_.set(slot - 100, stack);
            else if (slot >= 150 && slot < f_35976_.size() + 150) f_35976_.set(slot - 150, stack);
        }
    }
}
