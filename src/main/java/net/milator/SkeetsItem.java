/*
 * A single-stack, epic-rarity Curios item that can be equipped only at index 0 of the "skeets"
 * slot. The same slot rule applies when it is equipped by use, and its tooltip always adds the
 * same two lines.
 */
package net.milator;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class SkeetsItem extends Item implements ICurioItem {
    public SkeetsItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public boolean canEquip(SlotContext slot, ItemStack stack) {
        // Only the first Skeets slot accepts the item.
        return slot.identifier().equals("skeets") && slot.index() == 0;
    }

    /**
     * Reuses the slot rule so that right-click equipping cannot place the item in any other slot.
     */
    @Override
    public boolean canEquipFromUse(SlotContext slot, ItemStack stack) {
        return canEquip(slot, stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Equip in the Skeets Curios slot to become Booster Gold.")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237113_("Temporal navigation. Questionable public relations.")
                .m_130940_(ChatFormatting.GRAY));
    }
}
