// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.EditBox): only what is called.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValueQuietly(value.substring(0, maxLength));
    }

    public void m_94144_(String text) {
        setValueQuietly(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    private void setValueQuietly(String text) {
        this.value = text;
        if (responder != null) responder.accept(text);
    }

    public String m_94155_() {
        return value;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Text is always appended at the end here, and the section sign is accepted; Minecraft
        // inserts at the cursor and rejects that sign.
        if (!m_93696_() || value.length() >= maxLength || Character.isISOControl(codePoint)) return false;
        setValueQuietly(value + codePoint);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (m_93696_() && key == 259 && !value.isEmpty()) {
            setValueQuietly(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }
}
