// Stand-in for Forge 47 (net.minecraftforge.registries.ForgeRegistry): a Forge view of a vanilla registry
// (the one BuiltInRegistries holds for the same key, else a registry of its own), filled by
// DeferredRegisters when RegisterEvent fires.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> vanilla;

    ForgeRegistry(ResourceKey<Registry<V>> key, Registry<V> vanilla) {
        this.key = key;
        this.vanilla = vanilla != null ? vanilla : new MappedRegistry<>(key);
    }

    /** The vanilla registry this one reads and writes. */
    public Registry<V> vanilla() { return vanilla; }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() { return key; }

    @Override
    public ResourceLocation getRegistryName() { return key.m_135782_(); }

    @Override
    public synchronized void register(ResourceLocation id, V value) {
        if (value == null) throw new IllegalArgumentException("Can't add null-object to the registry, name " + id);
        V old = vanilla.m_7804_(id) ? vanilla.m_7745_(id) : null;
        // Forge logs a warning when the same object is registered twice under one name; this stub
        // returns silently.
        if (old == value) return;
        if (old != null) throw new IllegalStateException("Duplicate registration " + id + " in " + getRegistryName());
        Registry.m_122965_(vanilla, id, value);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) { return vanilla.m_7804_(id); }

    @Override
    public synchronized boolean containsValue(V value) { return vanilla.m_7981_(value) != null; }

    @Override
    public synchronized V getValue(ResourceLocation id) { return vanilla.m_7745_(id); }

    @Override
    public synchronized ResourceLocation getKey(V value) { return vanilla.m_7981_(value); }

    @Override
    public synchronized Set<ResourceLocation> getKeys() { return Set.copyOf(vanilla.m_6566_()); }

    @Override
    public synchronized Collection<V> getValues() {
        Collection<V> out = new ArrayList<>();
        vanilla.forEach(out::add);
        return Collections.unmodifiableCollection(out);
    }

    @Override
    public Iterator<V> iterator() { return getValues().iterator(); }
}
