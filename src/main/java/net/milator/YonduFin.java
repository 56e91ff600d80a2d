/*
 * A single-item, epic-rarity head piece. Using it defers to m_269277_ with this item, so equipping
 * from the hand follows the shared Equipable logic for the HEAD slot.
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

public final class YonduFin extends Item implements Equipable {
    public YonduFin() { super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()); }
    public EquipmentSlot m_40402_() { return EquipmentSlot.HEAD; }
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { return m_269277_(this, level, player, hand); }
}
