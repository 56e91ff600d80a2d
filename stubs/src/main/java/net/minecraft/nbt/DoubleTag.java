// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.DoubleTag): only what is called.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    DoubleTag(double data) { this.data = data; }

    /**
     * Always builds a new tag here, unlike Minecraft's valueOf, which returns one shared ZERO
     * instance for 0.0; equals still matches either way.
     */
    public static DoubleTag m_128500_(double data) { return new DoubleTag(data); }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeDouble(data); }
    @Override public byte m_7060_() { return 6; }
    @Override public DoubleTag m_6426_() { return this; }
    @Override public String m_7916_() { return data + "d"; }
    @Override public long m_7046_() { return (long) Math.floor(data); }
    @Override public int m_7047_() { return (int) Math.floor(data); }
    @Override public short m_7053_() { return (short) ((int) Math.floor(data) & 0xFFFF); }
    @Override public byte m_7063_() { return (byte) ((int) Math.floor(data) & 0xFF); }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return (float) data; }
    @Override public Number m_8103_() { return data; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof DoubleTag t && t.data == data); }
    @Override public int hashCode() { return Double.hashCode(data); }
}
