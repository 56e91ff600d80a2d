// Stand-in for Curios (top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler): only what is called.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    int getSlots();

    String getIdentifier();
}
