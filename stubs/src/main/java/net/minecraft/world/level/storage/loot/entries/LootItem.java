// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.entries.LootItem): only what sbs calls.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class LootItem extends LootPoolEntryContainer {
    final Item f_79564_;

    LootItem(Item item) { this.f_79564_ = item; }

    public Item item() { return f_79564_; }

    public static LootPoolEntryContainer.Builder<?> m_79579_(ItemLike item) {
        return new Single(item.m_5456_());
    }

    private static final class Single extends LootPoolEntryContainer.Builder<Single> {
        private final Item item;
        Single(Item item) { this.item = item; }
        @Override public LootPoolEntryContainer m_7372_() { return new LootItem(item); }
    }
}
