// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer): only what sbs calls.
package net.minecraft.world.level.storage.loot.entries;

public abstract class LootPoolEntryContainer {
    protected LootPoolEntryContainer() {}

    public abstract static class Builder<T extends LootPoolEntryContainer.Builder<T>> {
        public abstract LootPoolEntryContainer m_7372_();
    }
}
