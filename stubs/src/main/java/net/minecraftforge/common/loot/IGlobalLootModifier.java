// Stand-in for Forge 47 (net.minecraftforge.common.loot.IGlobalLootModifier): only what is called.
package net.minecraftforge.common.loot;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public interface IGlobalLootModifier {
    /** The "conditions" array of a loot modifier's JSON; the stand-in reads no condition type, so only an empty array decodes. */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = new Codec<>() {
        @Override public LootItemCondition[] decode(JsonElement json) {
            if (!json.getAsJsonArray().isEmpty()) throw new UnsupportedOperationException("The stand-in reads no loot conditions: " + json);
            return new LootItemCondition[0];
        }
        @Override
        public String toString() { return "LootItemCondition[]"; }
    };

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    Codec<? extends IGlobalLootModifier> codec();
}
