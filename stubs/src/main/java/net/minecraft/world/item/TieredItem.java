// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.TieredItem): only what is called.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * No tier is kept in this stub, so repair with a tier material fails, unlike vanilla tools.
 */
public class TieredItem extends Item {
    private final Multimap<Attribute, AttributeModifier> mainHand;

    /** The vanilla tool's main-hand modifiers (attack damage bonus and attack speed offset) are given directly. */
    TieredItem(double attackDamageBonus, double attackSpeedOffset, Item.Properties properties) {
        super(properties);
        this.mainHand = ImmutableMultimap.of(
                Attributes.f_22281_, new AttributeModifier(f_41374_, "Tool modifier", attackDamageBonus, AttributeModifier.Operation.ADDITION),
                Attributes.f_22283_, new AttributeModifier(f_41375_, "Tool modifier", attackSpeedOffset, AttributeModifier.Operation.ADDITION));
    }

    @Override public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? mainHand : super.m_7167_(slot);
    }
}
