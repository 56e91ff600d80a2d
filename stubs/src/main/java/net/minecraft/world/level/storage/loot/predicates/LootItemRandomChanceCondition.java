// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition): only what is called.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootContext;

public class LootItemRandomChanceCondition implements LootItemCondition {
    final float f_81921_;

    LootItemRandomChanceCondition(float probability) { this.f_81921_ = probability; }

    public static LootItemCondition.Builder m_81927_(float probability) { return () -> new LootItemRandomChanceCondition(probability); }

    @Override public boolean test(LootContext context) { return context.m_230907_().m_188501_() < f_81921_; }
}
