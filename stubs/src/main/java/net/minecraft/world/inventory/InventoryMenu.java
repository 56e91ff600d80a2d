// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.InventoryMenu): only what is called.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    /** BLOCK_ATLAS */
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");

    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        // Only the 36 inventory slots; the game adds crafting, armour and offhand slots around
        // them.
        for (int i = 0; i < 36; i++) m_38897_(new Slot(inventory, i, 0, 0));
    }

    @Override public boolean m_6875_(Player player) { return true; }
    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
}
