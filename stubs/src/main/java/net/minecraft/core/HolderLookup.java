// Stand-in for Minecraft 1.20.1 (net.minecraft.core.HolderLookup): only what is called.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> m_214062_();

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> m_254879_();
    }

    interface Provider {
        <T> Optional<RegistryLookup<T>> m_254861_(ResourceKey<? extends Registry<? extends T>> key);

        static Provider m_254973_(Stream<RegistryLookup<?>> lookups) {
            Map<ResourceKey<?>, RegistryLookup<?>> map = lookups.collect(Collectors.toMap(RegistryLookup::m_254879_, l -> l));
            return new Provider() {
                @SuppressWarnings("unchecked")
                @Override public <T> Optional<RegistryLookup<T>> m_254861_(ResourceKey<? extends Registry<? extends T>> key) {
                    return Optional.ofNullable((RegistryLookup<T>) map.get(key));
                }
            };
        }
    }
}
