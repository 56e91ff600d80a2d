// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.IntArrayTag): only what is called.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] m_128648_() { return data; }

    @Override public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }
    @Override public byte m_7060_() { return 11; }
    @Override public IntArrayTag m_6426_() { return new IntArrayTag(data.clone()); }
    /**
     * Gives "[1, 2]" from Arrays.toString, not the game's SNBT form "[I;1,2]".
     */
    @Override public String m_7916_() { return Arrays.toString(data); }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return this == o || (o instanceof IntArrayTag t && Arrays.equals(t.data, data)); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
