// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.entries.LootItem): only what is called.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;

public class LootItem extends LootPoolEntryContainer {
    final Item f_79564_;

    public LootItem(Item item, int weight, List<BiFunction<ItemStack, LootContext, ItemStack>> functions) {
        super(weight, functions);
        this.f_79564_ = item;
    }

    public Item item() { return f_79564_; }

    @Override protected void m_6948_(Consumer<ItemStack> out, LootContext context) { out.accept(new ItemStack(f_79564_)); }

    public static LootPoolEntryContainer.Builder<?> m_79579_(ItemLike item) {
        return new Single(item.m_5456_());
    }

    private static final class Single extends LootPoolEntryContainer.Builder<Single> {
        private final Item item;
        Single(Item item) { this.item = item; }
        /**
         * Always builds weight 1 with no functions or conditions; vanilla's builder lets
         * setWeight, apply and when change them.
         */
        @Override public LootPoolEntryContainer m_7372_() { return new LootItem(item, 1, List.of()); }
    }
}
