// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.LongTag): only what is called.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    LongTag(long data) { this.data = data; }

    /**
     * Always makes a new tag, while the real factory returns shared cached tags for values from
     * -128 to 1024.
     */
    public static LongTag m_128882_(long data) { return new LongTag(data); }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeLong(data); }
    @Override public byte m_7060_() { return 4; }
    @Override public LongTag m_6426_() { return this; }
    @Override public String m_7916_() { return data + "L"; }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) data; }
    @Override public short m_7053_() { return (short) ((int) data & 0xFFFF); }
    @Override public byte m_7063_() { return (byte) ((int) data & 0xFF); }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return (float) data; }
    @Override public Number m_8103_() { return data; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof LongTag t && t.data == data); }
    @Override public int hashCode() { return Double.hashCode(data); }
}
