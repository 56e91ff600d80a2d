// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.LootPool): only what is called.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final String name;
    private final List<LootPoolEntryContainer> entries;
    private final List<LootItemCondition> conditions;
    private final NumberProvider rolls;

    LootPool(String name, List<LootPoolEntryContainer> entries, List<LootItemCondition> conditions, NumberProvider rolls) {
        this.name = name; this.entries = List.copyOf(entries); this.conditions = List.copyOf(conditions); this.rolls = rolls;
    }

    public static LootPool.Builder m_79043_() { return new LootPool.Builder(); }

    /** Forge. */
    public String getName() { return name; }
    public List<LootPoolEntryContainer> entries() { return entries; }
    public List<LootItemCondition> conditions() { return conditions; }
    public NumberProvider rolls() { return rolls; }

    /** addRandomItems: when the conditions hold, each roll picks one entry by weight and adds its stacks. */
    public void m_79053_(Consumer<ItemStack> out, LootContext context) {
        for (LootItemCondition condition : conditions) if (!condition.test(context)) return;
        // There are no bonus rolls or pool functions here, while the game adds bonus rolls scaled
        // by the context's luck and runs pool functions on each stack.
        for (int roll = rolls.m_142683_(context); roll > 0; roll--) {
            int total = 0;
            // Every entry counts here, at luck 0, where the game first leaves out entries whose
            // conditions fail.
            for (LootPoolEntryContainer entry : entries) total += entry.m_7067_(0F);
            if (total <= 0) return;
            int pick = entries.size() == 1 ? 0 : context.m_230907_().m_188503_(total);
            for (LootPoolEntryContainer entry : entries) {
                pick -= entry.m_7067_(0F);
                if (pick < 0) { entry.m_6941_(out, context); break; }
            }
        }
    }

    public static class Builder {
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private NumberProvider rolls = ConstantValue.m_165692_(1.0F);
        private String name;

        /** Forge. */
        public LootPool.Builder name(String name) { this.name = name; return this; }
        public LootPool.Builder m_165133_(NumberProvider rolls) { this.rolls = rolls; return this; }
        public LootPool.Builder m_79080_(LootItemCondition.Builder condition) { conditions.add(condition.m_6409_()); return this; }
        public LootPool.Builder m_79076_(LootPoolEntryContainer.Builder<?> entry) { entries.add(entry.m_7372_()); return this; }
        public LootPool m_79082_() {
            if (rolls == null) throw new NullPointerException("Rolls not set");
            return new LootPool(name, entries, conditions, rolls);
        }
    }
}
