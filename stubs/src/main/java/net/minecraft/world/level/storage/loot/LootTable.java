// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.LootTable): only what is called, and the roll
// that fills a container (each pool, then Forge's global loot modifiers).
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeHooks;

public class LootTable {
    /** EMPTY */
    public static final LootTable f_79105_ = new LootTable();

    private final List<LootPool> pools = new ArrayList<>();
    private ResourceLocation lootTableId;

    public LootTable() {}

    /** Forge: adds a pool (names must be unique within the table). */
    public void addPool(LootPool pool) {
        for (LootPool p : pools) if (p.getName() != null && p.getName().equals(pool.getName())) throw new RuntimeException("Attempted to add a duplicate pool to loot table: " + pool.getName());
        pools.add(pool);
    }
    public LootPool getPool(String name) {
        for (LootPool p : pools) if (name.equals(p.getName())) return p;
        return null;
    }
    public List<LootPool> pools() { return pools; }

    /** Forge: the id the table was loaded under. */
    public void setLootTableId(ResourceLocation id) { this.lootTableId = id; }

    /** getRandomItems: every pool's stacks, then passed through Forge's global loot modifiers. */
    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        for (LootPool pool : pools) pool.m_79053_(items::add, context);
        return ForgeHooks.modifyLoot(lootTableId, items, context);
    }

    /** fill: the rolled stacks, each in a random empty slot of the container (stacks are not split up). */
    public void fill(Container container, LootContext context) {
        ObjectArrayList<ItemStack> items = getRandomItems(context);
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) if (container.m_8020_(i).m_41619_()) slots.add(i);
        Collections.shuffle(slots, new Random(context.m_230907_().m_188505_()));
        for (ItemStack stack : items) {
            if (slots.isEmpty()) return;
            container.m_6836_(slots.remove(slots.size() - 1), stack);
        }
    }
}
