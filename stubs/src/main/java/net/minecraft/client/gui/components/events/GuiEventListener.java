// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.events.GuiEventListener): only what is called.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean m_6375_(double mouseX, double mouseY, int button) { return false; }

    default boolean m_6348_(double mouseX, double mouseY, int button) { return false; }

    default boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    default boolean m_7933_(int key, int scan, int modifiers) { return false; }

    default boolean m_5534_(char codePoint, int modifiers) { return false; }

    default boolean m_5953_(double mouseX, double mouseY) { return false; }

    void m_93692_(boolean focused);

    boolean m_93696_();
}
