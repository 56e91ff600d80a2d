/*
 * Lets a single rogue gear item be raised one tier at a time in an anvil, up to tier 2, storing
 * the tier in the stack's tag. RoguesGear reads that tier to scale its effects.
 */
package net.milator;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sbs")
public final class RoguesUpgrades {
    private static final String KEY = "SbsRoguesTier";

    static int tier(ItemStack stack) {
        // A missing tag gives 0, and stored values are clamped, so 7 reads as 2 and -1 as 0.
        return stack.m_41782_() ? Math.max(0, Math.min(2, stack.m_41783_().m_128451_(KEY))) : 0;
    }

    @SubscribeEvent
    public static void upgrade(AnvilUpdateEvent event) {
        ItemStack weapon = event.getLeft();
        if (!(weapon.m_41720_() instanceof RoguesGear) || weapon.m_41613_() != 1) {
            return;
        }
        int tier = tier(weapon);
        // Tier 0 needs one material item, tier 1 a different one; tier 2 cannot be raised further.
        if (tier >= 2 || !event.getRight().m_150930_(tier == 0 ? Items.f_151049_ : Items.f_42418_)) {
            return;
        }
        ItemStack output = weapon.m_41777_();
        output.m_41784_().m_128405_(KEY, tier + 1);
        String name = event.getName();
        // A blank rename clears the custom name, and a changed name is set as literal text.
        if (name != null && !name.equals(weapon.m_41786_().getString())) {
            if (name.isBlank()) {
                output.m_41787_();
            } else {
                output.m_41714_(Component.m_237113_(name));
            }
        }
        // One material item is used, at 5 or 12 levels.
        event.setMaterialCost(1);
        event.setCost(tier == 0 ? 5 : 12);
        event.setOutput(output);
    }
}
