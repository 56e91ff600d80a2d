// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.visitors.CollectToTag): only what is called.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

public class CollectToTag implements StreamTagVisitor {
    private Tag result;

    public CollectToTag() {}

    @Override public void m_197577_(Tag root) { result = root == null ? null : root.m_6426_(); }

    public Tag m_197713_() { return result; }
}
