/*
 * Scroll handling runs ahead of other listeners, filters out states where it must not act, then
 * walks the displayed abilities alongside the ability key mappings.
 */
package net.milator.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.FlashtimeService;
import net.milator.RiftNetwork;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.power.ability.AbilityInstance;

/** Redirects the scroll wheel to Flashtime while its bubble ability key is held. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class FlashtimeClient {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        Minecraft client = Minecraft.m_91087_();
        // A zero delta is rejected here, so the sign test further down always yields 1 or -1.
        if (client.f_91074_ == null || client.f_91080_ != null || client.f_91074_.m_5833_()
                || !client.f_91066_.f_92090_.m_90857_() || event.getScrollDelta() == 0) return;
        AbilityBarRenderer.AbilityList selectedList = AbilityBarRenderer.getSelectedList();
        if (selectedList == null) return;
        AbilityInstance[] abilities = selectedList.getDisplayedAbilities();
        // Slot i of the displayed list is paired with ABILITY_KEYS[i]; the shorter array sets the
        // bound, and the first matching slot ends the search.
        for (int i = 0; i < Math.min(abilities.length, PalladiumKeyMappings.ABILITY_KEYS.length); i++) {
            AbilityInstance ability = abilities[i];
            PalladiumKeyMappings.AbilityKeyMapping binding = PalladiumKeyMappings.ABILITY_KEYS[i];
            if (binding != null && binding.m_90857_() && ability != null && ability.isUnlocked()
                    && ability.id.equals("bubble")
                    && ability.getHolder().getPower().getId().equals(FlashtimeService.POWER)) {
                event.setCanceled(true);
                // Only the direction is sent: a delta of 2.5 becomes 1 and -0.5 becomes -1.
                RiftNetwork.flashtimeScroll(event.getScrollDelta() > 0 ? 1 : -1);
                return;
            }
        }
    }
}
