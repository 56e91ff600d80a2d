// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.FloatTag): only what is called.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    FloatTag(float data) { this.data = data; }

    public static FloatTag m_128566_(float data) { return new FloatTag(data); }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeFloat(data); }
    @Override public byte m_7060_() { return 5; }
    @Override public FloatTag m_6426_() { return this; }
    @Override public String m_7916_() { return data + "f"; }
    @Override public long m_7046_() { return (long) Math.floor(data); }
    @Override public int m_7047_() { return (int) Math.floor(data); }
    @Override public short m_7053_() { return (short) ((int) Math.floor(data) & 0xFFFF); }
    @Override public byte m_7063_() { return (byte) ((int) Math.floor(data) & 0xFF); }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return (float) data; }
    @Override public Number m_8103_() { return data; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof FloatTag t && t.data == data); }
    /**
     * Hashes the value widened to double, while the game's FloatTag hashes Float.floatToIntBits of
     * it.
     */
    @Override public int hashCode() { return Double.hashCode(data); }
}
