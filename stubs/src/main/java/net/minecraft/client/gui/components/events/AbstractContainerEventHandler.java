// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.events.AbstractContainerEventHandler): only what is called.
package net.minecraft.client.gui.components.events;

import java.util.List;

public abstract class AbstractContainerEventHandler implements GuiEventListener {
    private GuiEventListener focused;
    private boolean isDragging;

    public abstract List<? extends GuiEventListener> m_6702_();

    public void m_7522_(GuiEventListener listener) {
        if (focused != null) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : m_6702_()) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) isDragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        isDragging = false;
        // Release goes only to the focused listener in this stub, while Minecraft passes it to the
        // child under the mouse.
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        return focused != null && focused.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_93692_(boolean focused) {
    }

    @Override
    public boolean m_93696_() {
        return focused != null;
    }
}
