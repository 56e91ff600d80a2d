// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.RecordItem): only what sbs calls.
package net.minecraft.world.item;

public class RecordItem extends Item {
    public RecordItem(Item.Properties properties) { super(properties); }
}
