// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.MenuType): only what is called.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    /** GENERIC_9x3 */
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>("generic_9x3");
    /** GENERIC_9x6 */
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>("generic_9x6");
    /** ANVIL */
    public static final MenuType<AnvilMenu> f_39964_ = new MenuType<>("anvil");
    /** CRAFTING */
    public static final MenuType<CraftingMenu> f_39968_ = new MenuType<>("crafting");

    private final String id;

    /**
     * Keeps only a name; the game's type also carries the menu factory.
     */
    MenuType(String id) { this.id = id; }

    @Override public String toString() { return "minecraft:" + id; }
}
