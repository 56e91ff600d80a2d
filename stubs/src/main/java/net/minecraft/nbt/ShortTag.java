// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.ShortTag): only what is called.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    ShortTag(short data) { this.data = data; }

    /**
     * Always makes a new tag, while the real factory returns shared cached tags for values from
     * -128 to 1024.
     */
    public static ShortTag m_129258_(short data) { return new ShortTag(data); }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public byte m_7060_() { return 2; }
    @Override public ShortTag m_6426_() { return this; }
    @Override public String m_7916_() { return data + "s"; }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) data; }
    @Override public short m_7053_() { return data; }
    @Override public byte m_7063_() { return (byte) ((int) data & 0xFF); }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return (float) data; }
    @Override public Number m_8103_() { return data; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof ShortTag t && t.data == data); }
    @Override public int hashCode() { return Double.hashCode(data); }
}
