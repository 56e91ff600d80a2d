/*
 * Defines the ring as a rare item limited to one per stack that works through the Curios ring
 * slot; LegionRingService looks for it there to grant flight.
 */
package net.milator;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** Item identity; the Curios slot, not Minecraft armor, controls activation. */
public final class LegionRingItem extends Item implements ICurioItem {
    public LegionRingItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    /**
     * The identifier must equal "ring" exactly, so every other Curios slot refuses the item.
     */
    @Override
    public boolean canEquip(SlotContext slot, ItemStack stack) {
        // Only Curios' ring slot accepts the ring.
        return slot.identifier().equals("ring");
    }

    /**
     * Returning true lets Curios equip the ring when it is used; canEquip still decides which slot
     * it may go into.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slot, ItemStack stack) { return true; }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Equip in a Curios ring slot. Double-jump for Palladium flight."));
    }
}
