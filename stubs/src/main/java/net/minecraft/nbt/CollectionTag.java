// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.CollectionTag): only what is called.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    public abstract byte m_7264_();
}
