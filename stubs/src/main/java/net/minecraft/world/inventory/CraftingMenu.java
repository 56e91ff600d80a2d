// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.CraftingMenu, with ResultSlot's part): the result slot,
// a 3x3 grid and the player's inventory. As the grid changes the server puts the matching crafting recipe's result in the
// result slot; taking it uses up one item of each filled grid slot. Container items (a bucket left by a water bucket) are
// not given back, and the grid's items stay in it when the menu is closed.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class CraftingMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final Container resultSlots = new SimpleContainer(1);
    private final Player player;

    public CraftingMenu(int id, Inventory inventory) {
        super(MenuType.f_39968_, id);
        this.player = inventory.f_35978_;
        m_38897_(new Slot(resultSlots, 0, 124, 35) {
            @Override public boolean m_5857_(ItemStack stack) { return false; }
            @Override public void m_142406_(Player user, ItemStack stack) {
                for (int i = 0; i < craftSlots.m_6643_(); i++) if (!craftSlots.m_8020_(i).m_41619_()) craftSlots.m_7407_(i, 1);
            }
        });
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 3; col++)
                m_38897_(new Slot(craftSlots, col + row * 3, 30 + col * 18, 17 + row * 18));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
    }

    /** slotsChanged: on the server, the grid's result is the first crafting recipe matching it, or nothing (slotChangedCraftingGrid). */
    @Override public void m_6199_(Container container) {
        Level level = player.m_9236_();
        if (container != craftSlots || level.f_46443_ || level.m_7654_() == null) return;
        resultSlots.m_6836_(0, level.m_7654_().m_129894_().m_44015_(RecipeType.f_44107_, craftSlots, level)
                .map(recipe -> recipe.m_5874_(craftSlots, level.m_9598_())).orElse(ItemStack.f_41583_));
    }

    /** quickMoveStack: the result and the grid's stacks go to the player's inventory; moving within the inventory is not stood in. */
    @Override public ItemStack m_7648_(Player user, int index) {
        Slot slot = f_38839_.get(index);
        if (index >= 10 || !slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_(), original = stack.m_41777_();
        user.m_150109_().m_36054_(stack);
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        if (stack.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(user, stack);
        return original;
    }

    @Override public boolean m_6875_(Player user) { return true; }
}
