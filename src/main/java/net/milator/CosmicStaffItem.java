/*
 * A single-stack, epic-rarity staff item that adds fixed attack modifiers in the main hand and
 * casts the "blast" action on right-click. Casting goes through CosmicStaffService.cast, which
 * decides whether anything happens. The tooltip tells the player to keep the staff in the hotbar
 * and to bind the other abilities in Palladium.
 */
package net.milator;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class CosmicStaffItem extends Item {
    /**
     * Built once per item instance as an immutable map: +6 to the first attribute and -2.6 to the
     * second, both by addition. It is shared by every stack of this item.
     */
    private final Multimap<Attribute, AttributeModifier> damage = ImmutableMultimap.of(
            Attributes.f_22281_,
            new AttributeModifier(f_41374_, "Cosmic staff", 6.0D, AttributeModifier.Operation.ADDITION),
            Attributes.f_22283_,
            new AttributeModifier(f_41375_, "Cosmic staff", -2.6D, AttributeModifier.Operation.ADDITION));

    public CosmicStaffItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Only the main hand gets the staff modifiers; every other slot falls back to the parent's
        // result.
        return slot == EquipmentSlot.MAINHAND ? damage : super.m_7167_(slot);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client the player is not a ServerPlayer, so the client always takes this pass
        // branch. On the server, a cast that returns 0 (not carried, untrained, recharging or low
        // energy) also passes.
        if (!(player instanceof ServerPlayer serverPlayer) || CosmicStaffService.cast(serverPlayer, "blast") == 0) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // A successful server cast gets a success result flagged by the level's client-side flag.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tips, TooltipFlag flag) {
        tips.add(Component.m_237113_("Keep in your hotbar to wield cosmic energy."));
        tips.add(Component.m_237113_("Right-click: bolt. Bind other abilities in Palladium."));
    }
}
