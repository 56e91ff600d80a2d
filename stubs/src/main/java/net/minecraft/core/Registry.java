// Stand-in for Minecraft 1.20.1 (net.minecraft.core.Registry): only what is called.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();
    ResourceLocation m_7981_(T value);
    Optional<ResourceKey<T>> m_7854_(T value);
    T m_7745_(ResourceLocation id);
    T m_6246_(ResourceKey<T> key);
    Set<ResourceLocation> m_6566_();
    boolean m_7804_(ResourceLocation id);
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);
    HolderLookup.RegistryLookup<T> m_255303_();

    default T m_123013_(ResourceKey<T> key) {
        T value = m_6246_(key);
        if (value == null) throw new IllegalStateException("Missing key in " + m_123023_() + ": " + key);
        return value;
    }
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key));
    }

    /**
     * Only a MappedRegistry works here, since any other registry fails the cast with
     * ClassCastException; the game casts to WritableRegistry instead.
     */
    static <T, V extends T> V m_122965_(Registry<? super T> registry, ResourceLocation id, V value) {
        ((MappedRegistry<T>) registry).m_255290_(ResourceKey.m_135785_((ResourceKey) registry.m_123023_(), id), value);
        return value;
    }
}
