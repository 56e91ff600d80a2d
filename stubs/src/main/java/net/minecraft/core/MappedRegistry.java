// Stand-in for Minecraft 1.20.1 (net.minecraft.core.MappedRegistry): only what is called.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** An in-memory registry: values by key, in insertion order. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new java.util.IdentityHashMap<>();

    private final java.util.function.Function<ResourceKey<T>, Holder.Reference<T>> missing;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, k -> null); }

    /** A registry that asks {@code missing} for an entry it does not hold (and keeps the answer). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, java.util.function.Function<ResourceKey<T>, Holder.Reference<T>> missing) {
        this.key = key;
        this.missing = missing;
    }

    /**
     * The game's registry throws when a key or value is added twice or after it is frozen; here
     * both maps are simply overwritten, so a key given a new value leaves the old value still
     * mapped in byValue.
     */
    public Holder.Reference<T> m_255290_(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byLocation.put(entryKey.m_135782_(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; }
    @Override public ResourceLocation m_7981_(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.m_205785_().m_135782_(); }
    @Override public Optional<ResourceKey<T>> m_7854_(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::m_205785_); }
    @Override public T m_7745_(ResourceLocation id) { return id == null ? null : m_6246_(ResourceKey.m_135785_(key, id)); }
    @Override public T m_6246_(ResourceKey<T> k) { return k == null ? null : m_203636_(k).map(Holder.Reference::m_203334_).orElse(null); }
    @Override public Set<ResourceLocation> m_6566_() { return java.util.Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public boolean m_7804_(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) {
        Holder.Reference<T> ref = byLocation.get(k.m_135782_());
        // The game's lookup never creates entries; here a key not held is passed to missing, and a
        // non-null answer is stored in both maps, so missing runs at most once per key it answers.
        if (ref == null && (ref = missing.apply(k)) != null) {
            byLocation.put(k.m_135782_(), ref);
            byValue.put(ref.m_203334_(), ref);
        }
        return Optional.ofNullable(ref);
    }
    @Override public HolderLookup.RegistryLookup<T> m_255303_() {
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> m_254879_() { return key; }
            @Override public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> k) { return m_203636_(k); }
            @Override public Stream<Holder.Reference<T>> m_214062_() { return byLocation.values().stream(); }
        };
    }
    @Override public Iterator<T> iterator() { return byLocation.values().stream().map(Holder.Reference::m_203334_).iterator(); }
}
