// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory.AnvilMenu, with ItemCombinerMenu's part): two input slots
// and a result above the player's inventory. Each change of the inputs posts Forge's AnvilUpdateEvent; the result a
// handler sets is handed out for the levels it costs, and takes the material it names. Vanilla's own repairing,
// enchantment combining and renaming are not stood in: without a handler's result there is none.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;

public class AnvilMenu extends AbstractContainerMenu {
    private final Player player;
    private final Container inputSlots = new SimpleContainer(2) {
        @Override public void m_6596_() { super.m_6596_(); m_6199_(this); }
    };
    private final Container resultSlots = new SimpleContainer(1);
    /** repairItemCountCost: how many of the material a result takes. */
    public int f_39000_;
    private int cost;

    public AnvilMenu(int id, Inventory inventory) {
        super(MenuType.f_39964_, id);
        this.player = inventory.f_35978_;
        m_38897_(new Slot(inputSlots, 0, 27, 47));
        m_38897_(new Slot(inputSlots, 1, 76, 47));
        m_38897_(new Slot(resultSlots, 0, 134, 47) {
            @Override public boolean m_5857_(ItemStack stack) { return false; }
            @Override public boolean m_8010_(Player user) { return (user.m_150110_().f_35937_ || user.f_36078_ >= cost) && cost > 0; }
            @Override public void m_142406_(Player user, ItemStack stack) { m_142365_(user, stack); }
        });
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(inventory, col, 8 + col * 18, 142));
    }

    /** getCost: the levels the result costs. */
    public int m_39028_() { return cost; }

    @Override public void m_6199_(Container container) {
        super.m_6199_(container);
        if (container == inputSlots) m_6640_();
    }

    /** createResult: the result AnvilUpdateEvent's handlers give for the inputs (Forge's onAnvilChange); no name is typed. */
    public void m_6640_() {
        ItemStack left = inputSlots.m_8020_(0), right = inputSlots.m_8020_(1);
        cost = 1;
        if (left.m_41619_()) {
            resultSlots.m_6836_(0, ItemStack.f_41583_);
            cost = 0;
            return;
        }
        f_39000_ = 0;
        AnvilUpdateEvent event = new AnvilUpdateEvent(left, right, null, repairCost(left) + repairCost(right), player);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        resultSlots.m_6836_(0, event.getOutput());
        cost = event.getOutput().m_41619_() ? 0 : (int) event.getCost();
        f_39000_ = event.getMaterialCost();
    }

    private static int repairCost(ItemStack stack) { return stack.m_41782_() ? stack.m_41783_().m_128451_("RepairCost") : 0; }

    /** onTake: the result costs its levels and uses up the left item and the material. */
    protected void m_142365_(Player user, ItemStack stack) {
        if (!user.m_150110_().f_35937_) user.m_6749_(-cost);
        inputSlots.m_6836_(0, ItemStack.f_41583_);
        ItemStack material = inputSlots.m_8020_(1);
        if (f_39000_ > 0 && material.m_41613_() > f_39000_) {
            material.m_41774_(f_39000_);
            inputSlots.m_6836_(1, material);
        } else {
            inputSlots.m_6836_(1, ItemStack.f_41583_);
        }
        cost = 0;
    }

    /** quickMoveStack: the anvil's slots go to the player's inventory, an inventory stack to the first empty input. */
    @Override public ItemStack m_7648_(Player user, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_(), original = stack.m_41777_();
        if (index < 3) user.m_150109_().m_36054_(stack);
        else for (int i = 0; i < 2 && !stack.m_41619_(); i++) if (!f_38839_.get(i).m_6657_()) f_38839_.get(i).m_5852_(stack.m_41620_(stack.m_41613_()));
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        if (stack.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(user, stack);
        return original;
    }

    @Override public boolean m_6875_(Player user) { return true; }
}
