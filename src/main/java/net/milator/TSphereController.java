/*
 * Item that, on the server, passes a right-click to TSphereService.command behind a 6-tick gate
 * and lists four fixed tooltip lines.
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

public final class TSphereController extends Item {
    public TSphereController() { super(new Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)); }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only a ServerPlayer issues the command, and m_41524_(this, 6) is set after it, so
        // further server clicks are ignored while m_41519_(this) reports true.
        if (player instanceof ServerPlayer server && !player.m_36335_().m_41519_(this)) { TSphereService.command(server); server.m_36335_().m_41524_(this, 6); }
        // The same stack is returned on both sides, with level.f_46443_ as the second argument.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_); }
    /**
     * Each line is literal text, identical for every stack and flag.
     */
    @Override public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Look at an enemy: focus your active T-Spheres."));
        tooltip.add(Component.m_237113_("Look at a block: guard that position. Sky: regroup."));
        tooltip.add(Component.m_237113_("Sneak + right-click: recover nearby loaded units."));
        tooltip.add(Component.m_237113_("Does not create drones. Craft and deploy each unit."));
    }
}
