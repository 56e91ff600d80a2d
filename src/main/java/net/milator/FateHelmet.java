/*
 * A head-slot wearable item limited to one per stack, with epic rarity and two fixed lines of
 * tooltip text.
 */
package net.milator;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class FateHelmet extends Item implements Equipable
{
    public FateHelmet() { super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()); }
    @Override public EquipmentSlot m_40402_() { return EquipmentSlot.HEAD; }
    /**
     * Using the item in hand goes through the Equipable helper, which moves it into the head slot
     * returned above.
     */
    @Override public InteractionResultHolder<ItemStack> m_7203_(final Level level, final Player player, final InteractionHand hand) { return m_269277_(this, level, player, hand); }

    @Override public void m_7373_(final ItemStack stack, final Level level, final List<Component> tooltip, final TooltipFlag flag)
    {
        // Both lines are fixed text added on every call, whatever the stack, level or flag.
        tooltip.add(Component.m_237113_("Nabu binds the wearer until every Fate skill is unlocked.").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237113_("The bond survives death. Mastery permits removal.").m_130940_(ChatFormatting.GRAY));
    }
}
