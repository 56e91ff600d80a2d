// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.Screen): only what is called. Keeps its widgets and their positions.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component f_96539_;
    private final List<GuiEventListener> children = new ArrayList<>();
    public final List<Renderable> f_169369_ = new ArrayList<>();
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component m_96628_() {
        return f_96539_;
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        // Clears widgets and focus before init on every call in this stub, while Minecraft runs
        // init alone the first time.
        m_232761_();
    }

    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    protected void m_7856_() {
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        children.add(widget);
        return widget;
    }

    protected void m_169413_() {
        f_169369_.clear();
        children.clear();
    }

    protected void m_264313_(GuiEventListener listener) {
        m_7522_(listener);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : f_169369_) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, which fills the screen background.
     */
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    public boolean m_6913_() {
        return true;
    }

    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    public void m_7861_() {
    }

    public void m_86600_() {
    }

    public boolean m_7043_() {
        return true;
    }

    /**
     * Always false here, while Minecraft reads whether a shift key is held.
     */
    public static boolean m_96638_() {
        return false;
    }

}
