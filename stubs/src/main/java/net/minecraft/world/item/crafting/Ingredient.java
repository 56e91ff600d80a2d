// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.crafting.Ingredient): only what is called.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;

public class Ingredient implements Predicate<ItemStack> {
    /** EMPTY */
    public static final Ingredient f_43901_ = new Ingredient(List.of());

    private final List<ItemStack> items;

    protected Ingredient(List<ItemStack> items) { this.items = items; }

    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (items.isEmpty()) return stack.m_41619_();
        for (ItemStack item : items) if (stack.m_150930_(item.m_41720_())) return true;
        return false;
    }

}
