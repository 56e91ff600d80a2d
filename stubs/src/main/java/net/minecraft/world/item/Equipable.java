// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.Equipable): only what is called.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;

public interface Equipable {
    EquipmentSlot m_40402_();

    /** swapWithEquipmentSlot: puts the held item on and the worn one in hand, unless the worn one carries Curse of Binding. */
    default InteractionResultHolder<ItemStack> m_269277_(Item item, Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        EquipmentSlot slot = m_40402_();
        ItemStack worn = player.m_6844_(slot);
        if (EnchantmentHelper.m_44831_(worn).containsKey(Enchantments.f_44975_) || ItemStack.m_41728_(held, worn))
            return InteractionResultHolder.m_19100_(held);
        ItemStack toHand = worn.m_41619_() ? ItemStack.f_41583_ : worn.m_41777_();
        if (!worn.m_41619_()) worn.m_41764_(0);
        ItemStack toWear = held.m_41777_();
        held.m_41764_(0);
        player.m_8061_(slot, toWear);
        return InteractionResultHolder.m_19092_(toHand, level.f_46443_);
    }

    static Equipable m_269088_(ItemStack stack) {
        return stack.m_41720_() instanceof Equipable e ? e : null;
    }
}
