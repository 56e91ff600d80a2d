/*
 * A single-item, epic-rarity item that casts through YonduService when used on the server:
 * sneaking casts "recall" and otherwise "guide". A zero cast result returns m_19100_ immediately;
 * any other outcome, and every client-side use, returns the side-dependent m_19092_ result. The
 * tooltip adds two fixed lines.
 */
package net.milator;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class YakaArrowItem extends Item {
    public YakaArrowItem() { super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()); }
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        var stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer server && YonduService.cast(server, player.m_6144_() ? "recall" : "guide") == 0) return InteractionResultHolder.m_19100_(stack);
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) { tooltip.add(Component.m_237113_("Wear the control fin. Right-click: aim-guided flight / hover.")); tooltip.add(Component.m_237113_("Sneak + right-click: recall. Palladium: Ravager Sweep.")); }
}
