// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.predicates.LootItemCondition): only what is called.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    @FunctionalInterface
    interface Builder {
        LootItemCondition m_6409_();
    }
}
