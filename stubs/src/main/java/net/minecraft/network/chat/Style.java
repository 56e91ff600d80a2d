// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.Style): only what is called.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * Holds a colour, five on-or-unset flags and click and hover events; the real style also carries
 * insertion text and a font, which this stub lacks, so they play no part in equality.
 */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
                  ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public Style m_131148_(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style m_131140_(ChatFormatting f) { return m_131148_(f == null ? null : TextColor.m_131270_(f)); }
    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); }
    public Style m_131136_(Boolean v) { return new Style(color, v, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style m_131155_(Boolean v) { return new Style(color, bold, v, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style m_131162_(Boolean v) { return new Style(color, bold, italic, v, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style m_178522_(Boolean v) { return new Style(color, bold, italic, underlined, v, obfuscated, clickEvent, hoverEvent); }
    public Style m_178524_(Boolean v) { return new Style(color, bold, italic, underlined, strikethrough, v, clickEvent, hoverEvent); }
    public Style m_131142_(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent); }
    public Style m_131144_(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e); }

    public Style m_131157_(ChatFormatting f) {
        return switch (f) {
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case UNDERLINE -> m_131162_(true);
            case STRIKETHROUGH -> m_178522_(true);
            case OBFUSCATED -> m_178524_(true);
            case RESET -> f_131099_;
            default -> m_131140_(f);
        };
    }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent));
    }
    @Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
}
