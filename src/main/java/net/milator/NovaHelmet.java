/*
 * Equipable item fixed to the head slot; using it in hand passes the call, with this item, to the
 * inherited m_269277_ helper.
 */
package net.milator;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

public final class NovaHelmet extends Item implements Equipable {
    public NovaHelmet() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public EquipmentSlot m_40402_() {
        // HEAD is the only slot this item ever reports through m_40402_.
        return EquipmentSlot.HEAD;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return m_269277_(this, level, player, hand);
    }
}
