// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.crafting.RecipeManager): the recipes of the data
// (data/<namespace>/recipes/<path>.json) of the two crafting types, "minecraft:crafting_shaped" and
// "minecraft:crafting_shapeless", loaded as the server starts. A recipe of another type, or one that does not parse
// (an unknown item), is left out with a log line, as the game logs a parsing error.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    /** Loads every recipe the data holds (apply, as a reload listener in the game). */
    public void reload(ResourceManager resources) {
        recipes.clear();
        for (var file : resources.m_214159_("recipes", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = file.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(file.getKey().m_135827_(), path.substring("recipes/".length(), path.length() - 5));
            try (Reader reader = file.getValue().m_215508_()) {
                recipes.put(id, m_44045_(id, JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (RuntimeException e) {
                System.out.println("Parsing error loading recipe " + id + ": " + e.getMessage());
            }
        }
    }

    /** fromJson: the recipe its "type" names. */
    public static Recipe<?> m_44045_(ResourceLocation id, JsonObject json) {
        String type = json.get("type").getAsString();
        return switch (type) {
            case "minecraft:crafting_shaped" -> ShapedRecipe.fromJson(id, json);
            case "minecraft:crafting_shapeless" -> ShapelessRecipe.fromJson(id, json);
            default -> throw new IllegalArgumentException("Invalid or unsupported recipe type '" + type + "'");
        };
    }

    /** getRecipeFor: the first recipe of the type that matches the container. */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        return recipes.values().stream().filter(recipe -> recipe.m_6671_() == type).map(recipe -> (T) recipe)
                .filter(recipe -> recipe.m_5818_(container, level)).findFirst();
    }

    /** getRecipes */
    public Collection<Recipe<?>> m_44051_() { return recipes.values(); }
}
