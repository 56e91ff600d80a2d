// Stand-in for Minecraft 1.20.1 (net.minecraft.core.Holder): only what is called.
package net.minecraft.core;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> extends Supplier<T> {
    T m_203334_();

    /** Forge: a holder supplies its value. */
    @Override default T get() { return m_203334_(); }
    boolean m_203633_();
    Optional<ResourceKey<T>> m_203543_();
    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(k -> k.equals(key)).orElse(false); }

    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public T m_203334_() { return value; }
        @Override public boolean m_203633_() { return true; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        public ResourceKey<T> m_205785_() { return key; }
        @Override public T m_203334_() {
            // This message names only the key, where the game's also names the owning registry.
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }
        @Override public boolean m_203633_() { return value != null; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
