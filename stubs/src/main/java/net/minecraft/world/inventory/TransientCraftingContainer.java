// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.TransientCraftingContainer): a crafting grid that tells
// its menu each time its items change.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    private final int width;
    private final int height;
    private final AbstractContainerMenu menu;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        super(width * height);
        this.menu = menu;
        this.width = width;
        this.height = height;
    }

    @Override public void m_6596_() { menu.m_6199_(this); }
    @Override public int m_39347_() { return width; }
    @Override public int m_39346_() { return height; }
}
