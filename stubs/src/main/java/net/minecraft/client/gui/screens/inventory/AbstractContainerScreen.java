// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen): only what is called.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T f_97732_;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        // Ignores the inventory, which Minecraft reads for the inventory title.
        this.f_97732_ = menu;
    }

}
