// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt.StreamTagVisitor): only what is called.
// The stand-in hands the visitor the whole root tag in one call instead of streaming its parts.
package net.minecraft.nbt;

public interface StreamTagVisitor {
    void m_197577_(Tag root);
}
