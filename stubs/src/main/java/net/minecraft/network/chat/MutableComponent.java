// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.MutableComponent): only what is called.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    enum Kind { LITERAL, TRANSLATABLE, KEYBIND }

    private final Kind kind;
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(Kind kind, String text, Object[] args) {
        this.kind = kind;
        this.text = text;
        this.args = args;
    }

    @Override public Style m_7383_() { return style; }
    @Override public List<Component> m_7360_() { return siblings; }

    /** The text this component shows: literal text; the translation of a key (the key when none) with its arguments filled in; a key name. */
    @Override public String m_214077_() {
        if (kind != Kind.TRANSLATABLE) return text;
        return Language.format(Language.m_128107_().m_6834_(text), args);
    }

    @Override public MutableComponent m_6879_() { return new MutableComponent(kind, text, args.clone()); }

    public MutableComponent m_6270_(Style style) { this.style = style; return this; }
    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }
    public MutableComponent m_130938_(UnaryOperator<Style> op) { return m_6270_(op.apply(style)); }
    public MutableComponent m_130940_(ChatFormatting format) { return m_6270_(style.m_131157_(format)); }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof MutableComponent c && kind == c.kind && text.equals(c.text) && Arrays.equals(args, c.args)
                && style.equals(c.style) && siblings.equals(c.siblings));
    }
    @Override public int hashCode() { return Objects.hash(kind, text, style, siblings); }
    /**
     * Gives the plain text, whereas the real toString describes contents, style and siblings, as
     * in literal{hi}.
     */
    @Override public String toString() { return getString(); }
}
