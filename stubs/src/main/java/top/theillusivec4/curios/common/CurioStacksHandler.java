// Stand-in for Curios (top.theillusivec4.curios.common.inventory.CurioStacksHandler): one slot type's stacks.
package top.theillusivec4.curios.common;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CurioStacksHandler implements ICurioStacksHandler {
    private final String identifier;
    private final DynamicStackHandler stacks;

    public CurioStacksHandler(CuriosInventory inventory, String identifier, int size) {
        this.identifier = identifier;
        this.stacks = new DynamicStackHandler(inventory, identifier, size);
    }

    @Override
    public IDynamicStackHandler getStacks() {
        return this.stacks;
    }

    @Override
    public int getSlots() {
        return this.stacks.getSlots();
    }

    @Override
    public String getIdentifier() {
        return this.identifier;
    }
}
