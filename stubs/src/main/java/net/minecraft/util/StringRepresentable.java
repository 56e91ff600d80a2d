// Stand-in for Minecraft 1.20.1 (net.minecraft.util.StringRepresentable): only what is called.
package net.minecraft.util;

public interface StringRepresentable {
    String m_7912_();
}
