/*
 * An item stacking to 16 that deploys a drone through TSphereService.deploy on use, and lists
 * usage hints plus any stored integrity in its tooltip.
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

public final class TSphereItem extends Item {
    public TSphereItem() {
        super(new Properties().m_41487_(16).m_41497_(Rarity.RARE));
    }

    @Override public InteractionResultHolder<ItemStack> m_7203_(
            Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the server, a deploy result of 0 yields m_19100_; otherwise, and always on the
        // client, m_19092_ with the client flag.
        if (player instanceof ServerPlayer server
                && TSphereService.deploy(server, stack) == 0) {
            return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override public void m_7373_(ItemStack stack, Level level,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Right-click: deploy one crafted drone."));
        tooltip.add(Component.m_237113_("T-Link: focus, guard, regroup; sneak-use to recall."));
        tooltip.add(Component.m_237113_("Empty-hand use: mode. Sneak-use: recover one."));
        // The integrity line shows only when the tag holds it, rounded, so 17.6 reads "18 / 24".
        if (stack.m_41782_() && stack.m_41783_().m_128441_("Integrity")) {
            tooltip.add(Component.m_237113_("Integrity: "
                    + Math.round(stack.m_41783_().m_128457_("Integrity")) + " / 24"));
        }
    }
}
