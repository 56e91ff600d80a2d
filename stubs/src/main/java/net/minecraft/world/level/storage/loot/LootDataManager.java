// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.LootDataManager): the loot tables of the data
// (data/<namespace>/loot_tables/<path>.json), in the plainest part of vanilla's format: pools with constant or
// "minecraft:uniform" rolls of "minecraft:item" (with "minecraft:set_count") and "minecraft:empty" entries by weight.
// Each table is posted in Forge's LootTableLoadEvent as it loads. Vanilla's own data pack is not here: a minecraft:
// table the data lacks loads empty when first asked for, with the event; any other unknown table is the empty table.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.registries.ForgeRegistries;

public class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

    /** Loads every table the data holds (a reload listener in the game). */
    public void reload(ResourceManager resources) {
        tables.clear();
        for (var file : resources.m_214159_("loot_tables", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = file.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(file.getKey().m_135827_(), path.substring("loot_tables/".length(), path.length() - 5));
            try (Reader reader = file.getValue().m_215508_()) {
                tables.put(id, ForgeHooks.loadLootTable(id, table(JsonParser.parseReader(reader).getAsJsonObject())));
            } catch (IOException e) {
                // A file that fails to read or parse stops the reload here and keeps the tables
                // loaded so far, while the game logs such a file and goes on.
                throw new UncheckedIOException(e);
            }
        }
    }

    /** getLootTable */
    public LootTable m_278676_(ResourceLocation id) {
        LootTable table = tables.get(id);
        if (table == null && id.m_135827_().equals("minecraft")) tables.put(id, table = ForgeHooks.loadLootTable(id, new LootTable()));
        return table == null ? LootTable.f_79105_ : table;
    }

    private static LootTable table(JsonObject json) {
        LootTable table = new LootTable();
        if (!json.has("pools")) return table;
        int index = 0;
        for (JsonElement element : json.getAsJsonArray("pools")) {
            JsonObject pool = element.getAsJsonObject();
            List<LootPoolEntryContainer> entries = new ArrayList<>();
            for (JsonElement entry : pool.getAsJsonArray("entries")) entries.add(entry(entry.getAsJsonObject()));
            // Forge names an unnamed pool "main" if it is the first, else "pool<index>".
            String name = pool.has("name") ? pool.get("name").getAsString() : index == 0 ? "main" : "pool" + index;
            // Pool "conditions", "functions" and "bonus_rolls" and entry "conditions" are never
            // read, so unlike the game they neither gate nor change a roll.
            table.addPool(new LootPool(name, entries, List.of(), number(pool.get("rolls"))));
            index++;
        }
        return table;
    }

    private static LootPoolEntryContainer entry(JsonObject json) {
        int weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
        String type = json.get("type").getAsString();
        if (type.equals("minecraft:empty")) return new EmptyLootItem(weight);
        if (!type.equals("minecraft:item")) throw new IllegalArgumentException("Loot entry type not stood in: " + type);
        ResourceLocation id = new ResourceLocation(json.get("name").getAsString());
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) throw new IllegalArgumentException("Unknown item in a loot table: " + id);
        List<BiFunction<ItemStack, LootContext, ItemStack>> functions = new ArrayList<>();
        // The "add" flag of minecraft:set_count is not read, so the count is always replaced,
        // where the game adds to the stack's count when add is true.
        if (json.has("functions")) for (JsonElement element : json.getAsJsonArray("functions")) {
            JsonObject function = element.getAsJsonObject();
            if (!function.get("function").getAsString().equals("minecraft:set_count"))
                throw new IllegalArgumentException("Loot function not stood in: " + function.get("function"));
            NumberProvider count = number(function.get("count"));
            functions.add((stack, context) -> {
                stack.m_41764_(Math.max(0, Math.min(count.m_142683_(context), stack.m_41741_())));
                return stack;
            });
        }
        return new LootItem(item, weight, functions);
    }

    private static NumberProvider number(JsonElement json) {
        if (json.isJsonPrimitive()) return ConstantValue.m_165692_(json.getAsFloat());
        JsonObject object = json.getAsJsonObject();
        if (object.has("type") && !object.get("type").getAsString().equals("minecraft:uniform"))
            throw new IllegalArgumentException("Loot number type not stood in: " + object.get("type"));
        return UniformGenerator.m_165780_(object.get("min").getAsFloat(), object.get("max").getAsFloat());
    }
}
