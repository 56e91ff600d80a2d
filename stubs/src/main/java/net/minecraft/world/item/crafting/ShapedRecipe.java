// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.crafting.ShapedRecipe, with its serializer's fromJson): a
// pattern of ingredients that matches at any place in the grid, as it is or mirrored left to right, with every other
// grid slot empty.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class ShapedRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final int width;
    private final int height;
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    public ShapedRecipe(ResourceLocation id, int width, int height, List<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override public boolean m_5818_(CraftingContainer grid, Level level) {
        for (int x = 0; x <= grid.m_39347_() - width; x++)
            for (int y = 0; y <= grid.m_39346_() - height; y++)
                if (matches(grid, x, y, true) || matches(grid, x, y, false)) return true;
        return false;
    }

    private boolean matches(CraftingContainer grid, int x, int y, boolean mirrored) {
        for (int i = 0; i < grid.m_39347_(); i++)
            for (int j = 0; j < grid.m_39346_(); j++) {
                int k = i - x, l = j - y;
                Ingredient ingredient = Ingredient.f_43901_;
                if (k >= 0 && l >= 0 && k < width && l < height) ingredient = ingredients.get(mirrored ? width - k - 1 + l * width : k + l * width);
                if (!ingredient.test(grid.m_8020_(i + j * grid.m_39347_()))) return false;
            }
        return true;
    }

    @Override public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) { return result.m_41777_(); }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public ResourceLocation m_6423_() { return id; }

    /** The serializer's fromJson: "key" (one character each, space is empty) and "pattern", trimmed to its filled rows and columns, and "result". */
    public static ShapedRecipe fromJson(ResourceLocation id, JsonObject json) {
        Map<Character, Ingredient> key = new HashMap<>();
        // Only the first character of each key is used, so this stub accepts longer keys, a space
        // key and keys the pattern never uses; the game rejects each of them.
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("key").entrySet()) key.put(entry.getKey().charAt(0), Ingredient.m_43917_(entry.getValue()));
        List<String> rows = new ArrayList<>();
        for (JsonElement row : json.getAsJsonArray("pattern")) rows.add(row.getAsString());
        int top = rows.size(), bottom = -1, left = Integer.MAX_VALUE, right = -1;
        for (int r = 0; r < rows.size(); r++)
            for (int c = 0; c < rows.get(r).length(); c++)
                if (rows.get(r).charAt(c) != ' ') { top = Math.min(top, r); bottom = r; left = Math.min(left, c); right = Math.max(right, c); }
        // Unlike the game, this stub sets no limit of three rows or three columns and does not
        // check that the rows are the same width.
        if (bottom < 0) throw new IllegalArgumentException("Invalid pattern: empty pattern not allowed");
        List<Ingredient> ingredients = new ArrayList<>();
        for (int r = top; r <= bottom; r++)
            for (int c = left; c <= right; c++) {
                char symbol = rows.get(r).charAt(c);
                if (symbol != ' ' && !key.containsKey(symbol)) throw new IllegalArgumentException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                ingredients.add(symbol == ' ' ? Ingredient.f_43901_ : key.get(symbol));
            }
        return new ShapedRecipe(id, right - left + 1, bottom - top + 1, ingredients, m_151274_(json.getAsJsonObject("result")));
    }

    /** itemStackFromJson: "item" and "count" (1 if absent). */
    public static ItemStack m_151274_(JsonObject json) {
        ResourceLocation id = new ResourceLocation(json.get("item").getAsString());
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // Unknown items throw IllegalArgumentException here rather than the game's
        // JsonSyntaxException. This stub accepts minecraft:air as a result, which the game
        // rejects.
        if (item == null) throw new IllegalArgumentException("Unknown item '" + id + "'");
        return new ItemStack(item, json.has("count") ? json.get("count").getAsInt() : 1);
    }
}
