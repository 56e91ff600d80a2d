/*
 * Defines the wearable inhibitor chip, which is worn only at index 0 of the Curios slot named
 * "inhibitor" and whose countdown is driven by InhibitorService. There are two variants of the
 * chip. The full variant affects every power, and the variant built with basic set affects only
 * powers in the "sbs" namespace. Equipping or unequipping a chip hands the stack to
 * InhibitorService.reset, so any change of chip restarts the count. A chip whose tag carries
 * "finished" can no longer be equipped or taken off, and the overridden tick hook consumes it.
 */
package net.milator;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class InhibitorItem extends Item implements ICurioItem {
    private final boolean basic;

    public InhibitorItem() {
        this(false);
    }

    public InhibitorItem(boolean basic) {
        // All chips share one fixed Properties set, so the basic flag is the only difference
        // between instances.
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
        this.basic = basic;
    }

    public boolean basic() {
        return basic;
    }

    // The basic chip only touches powers from this mod's own namespace.
    public boolean affects(ResourceLocation power) {
        // For example, with basic true a power sbs:x passes and palladium:y fails, while with
        // basic false every power passes.
        return !basic || power.m_135827_().equals("sbs");
    }

    @Override
    public boolean canEquip(SlotContext slot, ItemStack stack) {
        // Only index 0 is accepted, matching InhibitorService.chip, which reads only that index;
        // non-player wearers and spent chips are refused.
        return slot.identifier().equals("inhibitor") && slot.index() == 0
                && slot.entity() instanceof Player
                && !stack.m_41784_().m_128471_("finished");
    }

    @Override
    public boolean canUnequip(SlotContext slot, ItemStack stack) {
        // A spent chip is locked in place, so it stays in the slot until the service's linger
        // count consumes it.
        return !stack.m_41784_().m_128471_("finished");
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Skipped while the level flag is set; otherwise a finished chip is reduced by one
        // wherever it sits in the inventory.
        if (!level.f_46443_ && stack.m_41784_().m_128471_("finished"))
            stack.m_41774_(1);
    }

    @Override
    public boolean canEquipFromUse(SlotContext slot, ItemStack stack) {
        return canEquip(slot, stack);
    }

    @Override
    public void onEquip(SlotContext slot, ItemStack previous, ItemStack current) {
        // A previous stack that passes the check against this item is ignored, so the countdown
        // keeps running; any other change clears progress, and InhibitorService.advance starts a
        // fresh count on its next tick.
        if (slot.entity().m_9236_().f_46443_ || previous.m_150930_(this))
            return;
        InhibitorService.reset(slot.entity(), current);
        if (slot.entity() instanceof ServerPlayer player)
            player.m_213846_(Component.m_237113_("[Inhibitor] " + (basic ? "Superpowers By Zephyx" : "All Palladium") + " powers suppressed. Removal in 60 seconds. Unequip now to cancel."));
    }

    @Override
    public void onUnequip(SlotContext slot, ItemStack newStack, ItemStack current) {
        // Mirrors onEquip: when the new stack passes the check against this item nothing happens,
        // and any other removal clears progress, which is how unequipping cancels removal.
        if (slot.entity().m_9236_().f_46443_ || newStack.m_150930_(this))
            return;
        InhibitorService.reset(slot.entity(), current);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Wear in the Inhibitor Curios slot at the back of your head.").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_(basic ? "Suppresses only Superpowers By Zephyx powers." : "Suppresses ALL Palladium powers immediately.").m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237113_(basic ? "After 60 seconds: removes Zephyx powers and consumes the chip." : "After 60 seconds: removes current powers and consumes the chip.").m_130940_(ChatFormatting.RED));
        tooltip.add(Component.m_237113_("Unequip early to cancel. Powers can be acquired again.").m_130940_(ChatFormatting.GRAY));
        // Progress shows only once "elapsed" is positive; elapsed counts ticks, so dividing by 20
        // gives seconds, e.g. 610 ticks shows "30 / 60", and the value is capped at 60.
        if (stack.m_41782_() && stack.m_41783_().m_128451_("elapsed") > 0)
            tooltip.add(Component.m_237113_(Math.min(60, stack.m_41783_().m_128451_("elapsed") / 20) + " / 60 seconds").m_130940_(ChatFormatting.GREEN));
    }
}
