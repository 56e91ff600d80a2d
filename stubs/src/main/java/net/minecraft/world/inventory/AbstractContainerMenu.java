// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.AbstractContainerMenu): only what is called.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** slots (a NonNullList in the real game). */
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int f_38840_;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }


    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }


    public abstract ItemStack m_7648_(Player player, int index);
    public abstract boolean m_6875_(Player player);

    /** slotsChanged: a container of this menu changed. */
    public void m_6199_(Container container) { m_38946_(); }

    /** clicked: a shift-click (QUICK_MOVE) moves the slot's stack over as long as it keeps moving; the other click types are not stood in. */
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        if (type != ClickType.QUICK_MOVE || slotId < 0) return;
        Slot slot = f_38839_.get(slotId);
        if (!slot.m_8010_(player)) return;
        for (ItemStack moved = m_7648_(player, slotId); !moved.m_41619_() && slot.m_7993_().m_150930_(moved.m_41720_()); ) moved = m_7648_(player, slotId);
    }

    /** broadcastChanges: there is no remote screen to sync here. */
    public void m_38946_() {}
    /** sendAllDataToRemote: there is no remote screen to sync here. */
    public void m_150429_() {}
}
