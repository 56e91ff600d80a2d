// Stand-in for Forge 47 (net.minecraftforge.client.event.RegisterColorHandlersEvent): only what is called.
package net.minecraftforge.client.event;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    protected RegisterColorHandlersEvent() {}

    public static class Item extends RegisterColorHandlersEvent {
        private final ItemColors itemColors;

        public Item(ItemColors itemColors) { this.itemColors = itemColors; }

        public ItemColors getItemColors() { return itemColors; }

        public void register(ItemColor itemColor, ItemLike... items) { itemColors.m_92689_(itemColor, items); }
    }
}
