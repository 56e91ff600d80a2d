// Stand-in for Minecraft 1.20.1 (net.minecraft.client.MouseHandler): the scroll wheel only. There is no window,
// so whoever drives the client calls onScroll; it goes to the open screen, else through Forge's
// MouseScrollingEvent to the hotbar.
package net.minecraft.client;

import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double accumulatedScroll;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** onScroll: one wheel movement of the given vertical offset. */
    public void m_91526_(long window, double xOffset, double yOffset) {
        double delta = yOffset;
        if (minecraft.m_91265_() != null) return;
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_6050_(0.0D, 0.0D, delta);
            return;
        }
        if (minecraft.f_91074_ == null) return;
        if (accumulatedScroll != 0.0D && Math.signum(delta) != Math.signum(accumulatedScroll)) accumulatedScroll = 0.0D;
        accumulatedScroll += delta;
        int steps = (int) accumulatedScroll;
        if (steps == 0) return;
        accumulatedScroll -= steps;
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta, false, false, false, 0.0D, 0.0D))) return;
        var inventory = minecraft.f_91074_.m_150109_();
        inventory.f_35977_ = Math.floorMod(inventory.f_35977_ - steps, 9);
        if (minecraft.m_91403_() != null) minecraft.m_91403_().m_104955_(new ServerboundSetCarriedItemPacket(inventory.f_35977_));
    }
}
