/*
 * A single-stack rare item whose use passes the player to LukeCageService.awaken on the server and
 * consumes the item on success; it also shows a fixed three-line tooltip.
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

public final class LukeCageSerum extends Item {
    public LukeCageSerum() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server calls awaken. If awaken refuses, the use fails and the stack is kept; on
        // success one item is consumed unless the player's instant-build ability flag is set.
        if (player instanceof ServerPlayer serverPlayer) {
            if (!LukeCageService.awaken(serverPlayer))
                return InteractionResultHolder.m_19100_(stack);
            if (!serverPlayer.m_150110_().f_35937_)
                stack.m_41774_(1);
        }
        // The success result varies by side through level.f_46443_, and it is also what the client
        // returns, since the client never calls awaken.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Use once to acquire Luke Cage's defensive powers."));
        tooltip.add(Component.m_237113_("No superstrength, extra health or regeneration."));
        tooltip.add(Component.m_237113_("Found in dungeon and abandoned mineshaft chests."));
    }
}
