// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.LootTable): only what sbs calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

public class LootTable {
    private final List<LootPool> pools = new ArrayList<>();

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
}
