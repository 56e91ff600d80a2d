// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.ShieldItem): only what is called.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ShieldItem extends Item implements Equipable {
    public ShieldItem(Item.Properties properties) { super(properties); }
    @Override public EquipmentSlot m_40402_() { return EquipmentSlot.OFFHAND; }
}
