// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.EndTag): only what is called.
package net.minecraft.nbt;

import java.io.DataOutput;

public class EndTag implements Tag {
    public static final EndTag f_128534_ = new EndTag();

    private EndTag() {}

    @Override public void m_6434_(DataOutput out) {}
    @Override public byte m_7060_() { return TAG_END; }
    @Override public EndTag m_6426_() { return this; }
    @Override public String m_7916_() { return "END"; }
    @Override public String toString() { return m_7916_(); }
}
