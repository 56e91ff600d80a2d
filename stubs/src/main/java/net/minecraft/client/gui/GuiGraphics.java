// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.GuiGraphics): only what is called. Keeps a pose stack, draws nothing.
package net.minecraft.client.gui;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public PoseStack m_280168_() { return pose; }

    public void m_280262_() {
        bufferSource.m_109911_();
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return text == null ? 0 : x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** Forge's float-position overload (kept under Forge's name). */
    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
        return text == null ? 0 : (int) x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.m_92852_(text) + (shadow ? 1 : 0);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
    }

    public void m_280554_(Font font, Component text, int x, int y, int width, int color) {
    }

    public void m_280509_(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void m_280024_(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    public void m_280480_(ItemStack stack, int x, int y) {
    }

    public void m_280370_(Font font, ItemStack stack, int x, int y) {
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
    }

}
