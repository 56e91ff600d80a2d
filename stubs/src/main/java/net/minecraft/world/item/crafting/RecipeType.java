// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.crafting.RecipeType): only what is called.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    /** CRAFTING */
    RecipeType<CraftingRecipe> f_44107_ = new RecipeType<>() {
        @Override public String toString() { return "minecraft:crafting"; }
    };
}
