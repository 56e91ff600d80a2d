// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.CrossbowItem): only what is called.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Item.Properties properties) { super(properties); }
}
