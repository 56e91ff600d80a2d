// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.AbstractContainerMenu): only what sbs calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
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

    /** broadcastChanges: there is no remote screen to sync here. */
    public void m_38946_() {}
    /** sendAllDataToRemote: there is no remote screen to sync here. */
    public void m_150429_() {}
}
