// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.crafting.Ingredient): only what is called.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class Ingredient implements Predicate<ItemStack> {
    /** EMPTY */
    public static final Ingredient f_43901_ = new Ingredient(List.of());

    private final List<ItemStack> items;

    protected Ingredient(List<ItemStack> items) { this.items = items; }

    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (items.isEmpty()) return stack.m_41619_();
        for (ItemStack item : items) if (stack.m_150930_(item.m_41720_())) return true;
        return false;
    }

    /** fromJson: {"item": id}, or a list of them (any one matches); item tags are not stood in. */
    public static Ingredient m_43917_(JsonElement json) {
        List<ItemStack> items = new ArrayList<>();
        Iterable<JsonElement> elements = json.isJsonArray() ? json.getAsJsonArray() : List.of(json);
        for (JsonElement element : elements) {
            if (!element.getAsJsonObject().has("item")) throw new IllegalArgumentException("Ingredient not stood in: " + element);
            ResourceLocation id = new ResourceLocation(element.getAsJsonObject().get("item").getAsString());
            Item item = ForgeRegistries.ITEMS.getValue(id);
            // An unknown item throws IllegalArgumentException here, where the game throws
            // JsonSyntaxException; the game also rejects minecraft:air, which this stub accepts.
            if (item == null) throw new IllegalArgumentException("Unknown item '" + id + "'");
            items.add(new ItemStack(item));
        }
        return new Ingredient(items);
    }
}
