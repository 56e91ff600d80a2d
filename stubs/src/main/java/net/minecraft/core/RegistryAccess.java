// Stand-in for Minecraft 1.20.1 (net.minecraft.core.RegistryAccess): only what is called.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen f_243945_ = new ImmutableRegistryAccess(Map.of());

    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> m_254861_(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>m_6632_(key).map(Registry::m_255303_);
    }

    interface Frozen extends RegistryAccess {}

    /**
     * Registries by key; a registry asked for and not yet present starts empty. The damage type registry
     * answers each key with the type DamageSources reads from the data on the class path (or binds, for vanilla ones).
     */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

        public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries) {
            this.registries.putAll(registries);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.of((Registry<E>) registries.computeIfAbsent(key, k -> k.equals(Registries.f_268580_)
                    ? new MappedRegistry<DamageType>(Registries.f_268580_, type -> (Holder.Reference<DamageType>) DamageSources.holder(type))
                    : new MappedRegistry((ResourceKey) k)));
        }
    }
}
