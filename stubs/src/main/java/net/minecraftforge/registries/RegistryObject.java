// Stand-in for Forge 47 (net.minecraftforge.registries.RegistryObject): only what is called.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<T> key;
    private volatile T value;

    @SuppressWarnings({"unchecked", "rawtypes"})
    RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey) {
        this.name = name;
        this.key = (ResourceKey<T>) ResourceKey.m_135785_((ResourceKey) registryKey, name);
    }

    @Override
    public T get() {
        T ret = value;
        Objects.requireNonNull(ret, () -> "Registry Object not present: " + name);
        return ret;
    }

    void updateReference(T newValue) { value = newValue; }

    public ResourceLocation getId() { return name; }

    public ResourceKey<T> getKey() { return key; }

    public boolean isPresent() { return value != null; }

    public void ifPresent(Consumer<? super T> consumer) {
        if (isPresent()) consumer.accept(get());
    }

    /**
     * Forge's map may return another type; here the mapper must yield a T.
     */
    public Optional<T> map(java.util.function.Function<? super T, ? extends T> mapper) {
        return isPresent() ? Optional.ofNullable(mapper.apply(get())) : Optional.empty();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof RegistryObject<?> other && name.equals(other.name) && key.equals(other.key));
    }

    @Override
    public int hashCode() { return name.hashCode(); }
}
