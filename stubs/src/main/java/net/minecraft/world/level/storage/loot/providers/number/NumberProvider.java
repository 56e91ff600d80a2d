// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.providers.number.NumberProvider): only what is called.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

public interface NumberProvider {
    float m_142688_(LootContext context);

    /** getInt: the float, rounded. */
    default int m_142683_(LootContext context) { return Math.round(m_142688_(context)); }
}
