// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.entries.EmptyLootItem): the "minecraft:empty"
// entry of loot-table JSON, which takes its weight of the rolls and gives nothing.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public class EmptyLootItem extends LootPoolEntryContainer {
    public EmptyLootItem(int weight) { super(weight, List.of()); }

    @Override protected void m_6948_(Consumer<ItemStack> out, LootContext context) {}
}
