// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.TextColor): only what is called.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) { this.value = value & 0xFFFFFF; this.name = name; }

    public static TextColor m_131266_(int rgb) { return new TextColor(rgb, null); }
    /**
     * Builds a new instance on each call, where the game returns one cached instance per
     * formatting.
     */
    public static TextColor m_131270_(ChatFormatting f) {
        Integer c = f.m_126665_();
        return c == null ? null : new TextColor(c, f.m_126666_());
    }
    public String m_131274_() { return name != null ? name : String.format("#%06X", value); }

    @Override public boolean equals(Object o) { return this == o || (o instanceof TextColor t && t.value == value); }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return m_131274_(); }
}
