// Stand-in for Minecraft 1.20.1 (net.minecraft.util.FormattedCharSequence): only what is called.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {

    boolean m_13731_(FormattedCharSink sink);
}
