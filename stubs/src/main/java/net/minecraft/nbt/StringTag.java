// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.StringTag): only what is called.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");
    private final String data;

    private StringTag(String data) { this.data = Objects.requireNonNull(data, "Null string not allowed"); }

    public static StringTag m_129297_(String data) { return data.isEmpty() ? EMPTY : new StringTag(data); }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeUTF(data); }
    @Override public byte m_7060_() { return TAG_STRING; }
    @Override public StringTag m_6426_() { return this; }
    @Override public String m_7916_() { return data; }
    /**
     * Always wraps the text in double quotes, whereas the real tag switches to single quotes when
     * the first quote inside the text is a double quote.
     */
    @Override public String toString() { return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof StringTag t && t.data.equals(data)); }
    @Override public int hashCode() { return data.hashCode(); }
}
