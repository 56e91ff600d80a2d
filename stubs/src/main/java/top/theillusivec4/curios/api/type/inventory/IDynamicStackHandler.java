// Stand-in for Curios (top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler): only what is called.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraftforge.items.IItemHandlerModifiable;

public interface IDynamicStackHandler extends IItemHandlerModifiable {
}
