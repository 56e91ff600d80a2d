// Stand-in for Palladium's client hooks: sends ability key presses for the selected ability bar, and jump presses
// (which may start flight), to the server.
package net.threetag.palladium.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.network.PalladiumSync;

@Mod.EventBusSubscriber(modid = "palladium", value = Dist.CLIENT)
public final class PalladiumClientEvents {
    private static final boolean[] PRESSED = new boolean[PalladiumKeyMappings.ABILITY_KEYS.length];
    private static boolean jumping;

    private PalladiumClientEvents() {}

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        boolean jump = Minecraft.m_91087_().f_91066_.f_92089_.m_90857_();
        if (jump && !jumping) PalladiumSync.jump();
        jumping = jump;
        var list = AbilityBarRenderer.getSelectedList();
        for (int i = 0; i < PRESSED.length; i++) {
            boolean pressed = PalladiumKeyMappings.ABILITY_KEYS[i].m_90857_();
            if (pressed == PRESSED[i]) continue;
            PRESSED[i] = pressed;
            var ability = list == null ? null : list.getDisplayedAbilities()[i];
            if (ability != null && ability.isUnlocked())
                PalladiumSync.keyPressed(ability.getHolder().getPower().getId(), ability.id, pressed);
        }
    }
}
