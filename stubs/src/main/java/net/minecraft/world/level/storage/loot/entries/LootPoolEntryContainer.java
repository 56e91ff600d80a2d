// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer): only what is
// calls, with a singleton entry's weight and functions (vanilla's LootPoolSingletonContainer) folded in.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public abstract class LootPoolEntryContainer {
    final int f_79675_;
    final List<BiFunction<ItemStack, LootContext, ItemStack>> f_79678_;

    protected LootPoolEntryContainer(int weight, List<BiFunction<ItemStack, LootContext, ItemStack>> functions) {
        this.f_79675_ = weight; this.f_79678_ = List.copyOf(functions);
    }

    /** getWeight (luck and quality are not stood in). */
    public int m_7067_(float luck) { return f_79675_; }

    /** createItemStack: this entry's stacks, each through its functions. */
    public void m_6941_(Consumer<ItemStack> out, LootContext context) {
        m_6948_(stack -> {
            for (BiFunction<ItemStack, LootContext, ItemStack> function : f_79678_) stack = function.apply(stack, context);
            out.accept(stack);
        }, context);
    }

    protected abstract void m_6948_(Consumer<ItemStack> out, LootContext context);

    public abstract static class Builder<T extends LootPoolEntryContainer.Builder<T>> {
        public abstract LootPoolEntryContainer m_7372_();
    }
}
