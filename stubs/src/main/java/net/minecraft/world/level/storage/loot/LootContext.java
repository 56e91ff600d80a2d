// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.LootContext): only what is called.
package net.minecraft.world.level.storage.loot;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final Map<LootContextParam<?>, Object> params;
    /**
     * Forge's getter maps null to its unknown-table id and its setter keeps a value once set; this
     * stub does neither.
     */
    private ResourceLocation queriedLootTableId;

    public LootContext(ServerLevel level, RandomSource random, Map<LootContextParam<?>, Object> params, ResourceLocation queriedLootTableId) {
        this.level = level; this.random = random; this.params = Map.copyOf(params); this.queriedLootTableId = queriedLootTableId;
    }

    public ServerLevel m_78952_() { return level; }
    public RandomSource m_230907_() { return random; }
    @SuppressWarnings("unchecked")
    @Nullable public <T> T m_78953_(LootContextParam<T> param) { return (T) params.get(param); }
    /** Forge. */
    public ResourceLocation getQueriedLootTableId() { return queriedLootTableId; }
    /** Forge: set as the loot modifiers run. */
    public void setQueriedLootTableId(ResourceLocation id) { this.queriedLootTableId = id; }
}
