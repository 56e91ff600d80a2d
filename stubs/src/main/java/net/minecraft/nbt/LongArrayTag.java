// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.LongArrayTag): only what is called.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] m_128851_() { return data; }

    @Override public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }
    @Override public byte m_7060_() { return 12; }
    @Override public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }
    /**
     * Gives Arrays.toString text such as [1, 2], unlike the real tag, which prints the SNBT form
     * [L;1L,2L].
     */
    @Override public String m_7916_() { return Arrays.toString(data); }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return this == o || (o instanceof LongArrayTag t && Arrays.equals(t.data, data)); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
