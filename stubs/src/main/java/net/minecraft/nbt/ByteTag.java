// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.ByteTag): only what is called.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    ByteTag(byte data) { this.data = data; }

    public static final ByteTag f_128259_ = new ByteTag((byte) 0);
    public static final ByteTag f_128260_ = new ByteTag((byte) 1);

    /**
     * Makes a new tag on each call, where the game hands back one cached tag per byte value;
     * equals still matches, == does not.
     */
    public static ByteTag m_128266_(byte data) { return new ByteTag(data); }
    public static ByteTag m_128273_(boolean data) { return data ? f_128260_ : f_128259_; }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeByte(data); }
    @Override public byte m_7060_() { return 1; }
    @Override public ByteTag m_6426_() { return this; }
    @Override public String m_7916_() { return data + "b"; }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) data; }
    @Override public short m_7053_() { return (short) data; }
    @Override public byte m_7063_() { return data; }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return (float) data; }
    @Override public Number m_8103_() { return data; }
    @Override public boolean equals(Object o) { return this == o || (o instanceof ByteTag t && t.data == data); }
    @Override public int hashCode() { return Double.hashCode(data); }
}
