// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen): only what is called.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    /**
     * Minecraft's takes a player and builds its own menu.
     */
    public CreativeModeInventoryScreen(AbstractContainerMenu menu, Inventory inventory) {
        super(menu, inventory, Component.m_237115_("itemGroup.search"));
    }
}
