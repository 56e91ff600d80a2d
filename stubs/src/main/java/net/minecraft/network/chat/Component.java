// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.Component): only what is called.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message {
    Style m_7383_();
    String m_214077_();
    List<Component> m_7360_();

    /** Own text of this component (literal text, translation key, or key name), without siblings. */
    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(m_214077_());
        for (Component sibling : m_7360_()) b.append(sibling.getString());
        return b.toString();
    }

    /**
     * Turns the shown text into a literal component, while the real plain copy keeps the original
     * contents, such as a translation key.
     */
    default MutableComponent m_6879_() { return new MutableComponent(MutableComponent.Kind.LITERAL, m_214077_(), new Object[0]); }
    default MutableComponent m_6881_() {
        MutableComponent copy = m_6879_();
        copy.m_6270_(m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling.m_6881_());
        return copy;
    }
    /**
     * Gives every code point this component's own style, sibling text included, while the real
     * sequence carries each part's own style.
     */
    default FormattedCharSequence m_7532_() {
        String text = getString();
        Style style = m_7383_();
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static MutableComponent m_237113_(String text) { return new MutableComponent(MutableComponent.Kind.LITERAL, text, new Object[0]); }
    static MutableComponent m_237115_(String key) { return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, new Object[0]); }
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(MutableComponent.Kind.TRANSLATABLE, key, args); }
    static MutableComponent m_237117_(String key) { return new MutableComponent(MutableComponent.Kind.KEYBIND, key, new Object[0]); }
    static MutableComponent m_237119_() { return m_237113_(""); }
}
