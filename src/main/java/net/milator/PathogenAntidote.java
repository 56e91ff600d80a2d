/*
 * An item that either starts a held use or, on the server, launches an AntidoteVial entity. It
 * starts a held use when player.m_6144_() is true. Otherwise, when level.f_46443_ is false, it
 * spawns and launches the vial, spends one item and puts the item on a 10-tick cooldown. A held
 * use lasts 32 ticks with the DRINK animation. Finishing it calls PathogenService.cure with 600 on
 * the server, then swaps one item for an Items.f_42590_ stack. The tooltip adds two fixed lines.
 */
package net.milator;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Antidote item: throw it to cure nearby hosts, or sneak-use it to drink a
 * dose that grants 30 seconds of Pathogen immunity.
 */
public final class PathogenAntidote extends Item {
    /**
     * Takes no arguments, so PathogenContent can register it as PathogenAntidote::new.
     */
    public PathogenAntidote() {
        super(new Properties().m_41487_(16).m_41497_(Rarity.RARE));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                  InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The held-use branch spawns nothing; the effect comes later from m_5922_, after the 32
        // ticks given by m_8105_.
        if (player.m_6144_()) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        // Only the side where level.f_46443_ is false spawns the vial; the other side goes
        // straight to the final return, passing that flag through.
        if (!level.f_46443_) {
            AntidoteVial vial = PathogenContent.VIAL.get().m_20615_(level);
            // Both failure returns leave the stack untouched, so an item is spent only once the
            // level has accepted the vial.
            if (vial == null) return InteractionResultHolder.m_19100_(stack);
            vial.m_5602_(player);
            // The vial starts at the player's horizontal position, 0.1 below the m_20188_ value.
            vial.m_6034_(player.m_20185_(), player.m_20188_() - 0.1,
                    player.m_20189_());
            vial.m_37251_(player, player.m_146909_(), player.m_146908_(),
                    -10, 1.2f, 0.5f);
            if (!level.m_7967_(vial))
                return InteractionResultHolder.m_19100_(stack);
            // When m_150110_().f_35937_ is set, no item is spent; m_5922_ applies the same check
            // before swapping in the bottle.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            // The cooldown is keyed on this item, not on the stack, so it blocks every stack of
            // the antidote for 10 ticks.
            player.m_36335_().m_41524_(this, 10);
            level.m_5594_(null, player.m_20183_(),
                    SoundEvents.f_12437_, SoundSource.PLAYERS,
                    0.5f, 1.15f);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level,
                                     LivingEntity entity) {
        if (!level.f_46443_)
            PathogenService.cure(entity, 600, true);
        // Non-players, and players with the f_35937_ flag, keep the stack unchanged and get no
        // bottle.
        if (entity instanceof Player player
                && !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
            ItemStack bottle = new ItemStack(Items.f_42590_);
            // If that was the last item, the bottle replaces the stack. Otherwise m_36054_ tries
            // the inventory, and when it returns false the bottle goes through m_36176_.
            if (stack.m_41619_()) return bottle;
            if (!player.m_150109_().m_36054_(bottle))
                player.m_36176_(bottle, false);
        }
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level,
                                List<Component> list, TooltipFlag flag) {
        list.add(Component.m_237113_(
                "Throw to cure nearby hosts. Sneak-use to drink."));
        list.add(Component.m_237113_(
                "30 seconds of Pathogen immunity. Freely tradable."));
    }
}
