// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.inventory.InventoryScreen): only what is called.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Quaternionf;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(InventoryMenu menu, Inventory inventory) {
        super(menu, inventory, Component.m_237115_("container.crafting"));
    }

    /**
     * Empty here, while Minecraft draws the entity at this position and scale.
     */
    public static void m_280432_(GuiGraphics graphics, int x, int y, int scale, Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
    }
}
