// Stand-in for Minecraft 1.20.1 (net.minecraft.network.syncher.EntityDataSerializer): only what is called.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public interface EntityDataSerializer<T> {
    T m_7020_(T value);

    static <T> EntityDataSerializer<T> simple(UnaryOperator<T> copy) { return copy::apply; }
}
