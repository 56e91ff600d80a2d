/*
 * Ring item bound to one arm and one position. It can only go into the Curios slot named for its
 * arm, at its own index. When equipped on the server it records a gold style flag on the stack,
 * and its tooltip describes its arm and position.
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

/** Single ring items provide Curios slot behavior. */
public final class TenRingItem extends Item implements ICurioItem {
    /**
     * ordinal is zero-based; the tooltip shows it plus one, so ordinal 4 reads "slot 5 of 5".
     */
    public final boolean left; public final int ordinal;

    public TenRingItem(boolean left, int ordinal) {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
        this.left = left; this.ordinal = ordinal;
    }

    public String slot() { return "ten_rings_" + (left ? "left" : "right"); }

    @Override public boolean canEquip(SlotContext context, ItemStack stack) {
        // Both the slot name and the index must match, so a left ring with ordinal 2 fits only
        // index 2 of ten_rings_left.
        return context.identifier().equals(slot()) && context.index() == ordinal;
    }

    @Override public boolean canEquipFromUse(SlotContext context, ItemStack stack) {
        return canEquip(context, stack);
    }

    @Override public void onEquip(SlotContext context, ItemStack prev, ItemStack stack) {
        // Runs only when f_46443_ is false. The flag is true when TenRingsService.style gives 1
        // and false for any other style, overwriting any earlier value.
        if (!context.entity().m_9236_().f_46443_)
            stack.m_41784_().m_128379_("sbs_rings_gold",
            TenRingsService.style(context.entity()) == 1);
    }

    @Override public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.m_237113_((left ? "Left" : "Right") + " arm \u2022 slot " + (ordinal + 1) + " of 5")
            .m_130940_(ChatFormatting.AQUA));
        tip.add(Component.m_237113_("Equip in Curios. Collect all ten to command the full set.")
            .m_130940_(ChatFormatting.GRAY));
    }
}
