// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.crafting.ShapelessRecipe, with its serializer's fromJson): the
// grid's filled slots, in any order and place, are its ingredients one each.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(ResourceLocation id, List<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.ingredients = ingredients;
        this.result = result;
    }

    @Override public boolean m_5818_(CraftingContainer grid, Level level) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < grid.m_6643_(); i++) if (!grid.m_8020_(i).m_41619_()) stacks.add(grid.m_8020_(i));
        return stacks.size() == ingredients.size() && assign(stacks, new boolean[stacks.size()], 0);
    }

    /** Whether the ingredients from index on can each take a different stack not yet used. */
    private boolean assign(List<ItemStack> stacks, boolean[] used, int index) {
        if (index == ingredients.size()) return true;
        for (int i = 0; i < stacks.size(); i++) {
            if (used[i] || !ingredients.get(index).test(stacks.get(i))) continue;
            used[i] = true;
            if (assign(stacks, used, index + 1)) return true;
            used[i] = false;
        }
        return false;
    }

    @Override public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) { return result.m_41777_(); }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public ResourceLocation m_6423_() { return id; }

    /** The serializer's fromJson: "ingredients" and "result". */
    public static ShapelessRecipe fromJson(ResourceLocation id, JsonObject json) {
        List<Ingredient> ingredients = new ArrayList<>();
        // The game rejects a shapeless recipe with no ingredients or more than nine and drops
        // ingredients that match nothing. This stub keeps them all, so an empty ingredient list
        // matches an empty grid.
        for (JsonElement element : json.getAsJsonArray("ingredients")) ingredients.add(Ingredient.m_43917_(element));
        return new ShapelessRecipe(id, ingredients, ShapedRecipe.m_151274_(json.getAsJsonObject("result")));
    }
}
