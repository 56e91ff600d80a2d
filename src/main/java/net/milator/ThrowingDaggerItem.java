/*
 * A stackable throwing dagger that gives main-hand attack modifiers and, on use, hands the throw
 * to BullseyeService. On the server, using it requires BullseyeService.ready and a successful
 * "throw" cast. On the client, it requires the Bullseye superpower without dampening.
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
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.threetag.palladium.power.SuperpowerUtil;

public final class ThrowingDaggerItem extends Item {
    /**
     * These modifiers are shared by every stack and returned only for the main hand; they use
     * Item's inherited ids f_41374_ and f_41375_.
     */
    private final Multimap<Attribute, AttributeModifier> modifiers = ImmutableMultimap.<Attribute, AttributeModifier>builder()
        .put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Dagger damage", 2.0D,
            AttributeModifier.Operation.ADDITION))
        .put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Dagger speed", -1.8D,
            AttributeModifier.Operation.ADDITION))
        .build();

    public ThrowingDaggerItem() {
        // Stacks hold at most 16 daggers.
        super(new Item.Properties().m_41487_(16));
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? this.modifiers : super.m_7167_(slot);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The off hand always passes, so a dagger held there does nothing when used.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19100_(stack);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (!BullseyeService.ready(serverPlayer)) {
                serverPlayer.m_5661_(Component.m_237115_("message.sbs.dagger_requires_bullseye"), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            // A cast returning 0 passes without a message, unlike the readiness failure above.
            if (BullseyeService.cast(serverPlayer, "throw") == 0) {
                return InteractionResultHolder.m_19100_(stack);
            }
        } else if (!SuperpowerUtil.hasSuperpower(player, BullseyeService.POWER)
                || Dampening.blocked(player, BullseyeService.POWER)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // Succeeds on both sides through m_19092_, keyed on the level's client flag; the stack
        // itself is returned unchanged here.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.sbs.throwing_dagger"));
        tooltip.add(Component.m_237115_("tooltip.sbs.throwing_dagger_return"));
    }
}
