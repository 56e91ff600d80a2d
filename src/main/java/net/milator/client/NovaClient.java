/*
 * Keeps the last status tag with its arrival time, and while the V-bound zoom key is held, the
 * player has "zoom" unlocked in NovaService and f_91080_ is null, multiplies the FOV modifier by
 * 0.25, narrowing the view to a quarter.
 */
package net.milator.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.NovaService;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class NovaClient {

    private static CompoundTag status = new CompoundTag();
    private static long receivedAt;

    /**
     * A null tag is stored as an empty one so readers of status never get null; receivedAt is
     * refreshed on every call.
     */
    public static void status(CompoundTag tag) { status = tag == null ? new CompoundTag() : tag; receivedAt = Util.m_137550_(); }

    public static final KeyMapping ZOOM = new KeyMapping("key.sbs.nova_zoom",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.skipz");

    @SubscribeEvent
    public static void fov(ComputeFovModifierEvent event) {
        if (ZOOM.m_90857_() && NovaService.unlocked(event.getPlayer(), "zoom")
                && Minecraft.m_91087_().f_91080_ == null) event.setNewFovModifier(event.getNewFovModifier() * 0.25f);
    }
}
