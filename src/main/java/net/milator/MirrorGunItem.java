/*
 * Defines the mirror gun item, which hands every use, in the air or on a block, to
 * MirrorService.use on the server and reports failure when it returns 0. On the client the player
 * is not a ServerPlayer, so nothing is delegated and the result depends only on f_46443_. The
 * tooltip shows the current mode and warns when the portal API is missing. Items.f_151049_ is
 * accepted for repair.
 */
package net.milator;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class MirrorGunItem extends Item {
    public MirrorGunItem() { super(new Properties().m_41503_(384).m_41497_(Rarity.RARE)); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // Only a result of 0 short-circuits to m_19100_. Any other value falls through to
            // m_19092_.
            if (MirrorService.use(serverPlayer, hand) == 0)
                return InteractionResultHolder.m_19100_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Follows the same rule as use in the air: a server-side 0 gives FAIL, and anything else,
        // including every client call, falls through.
        if (context.m_43723_() instanceof ServerPlayer player
            && MirrorService.use(player, context.m_43724_()) == 0)
            return InteractionResult.FAIL;
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Mode: " + MirrorService.modeName(stack)));
        tooltip.add(Component.m_237113_("Right-click: fire. Sneak + right-click: change mode."));
        tooltip.add(Component.m_237113_("Link walls, reflect, refract, or enter the Looking Glass."));
        tooltip.add(Component.m_237113_("Palladium: Shatter, Clear Links and Recall Glass."));
        // Calling available() here may be the first lookup of the portal API.
        if (!MirrorCompat.available())
            tooltip.add(Component.m_237113_("Live portals require Immersive Portals 3.0.7 for Forge."));
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return repair.m_150930_(Items.f_151049_);
    }
}
