// Stand-in for Minecraft 1.20.1 (net.minecraft.core.DefaultedMappedRegistry): only what is called.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry whose get by id gives its default entry for an id it does not hold. */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = new ResourceLocation(defaultKey);
    }

    @Override public T m_7745_(ResourceLocation id) {
        T value = super.m_7745_(id);
        return value == null ? super.m_7745_(defaultKey) : value;
    }
}
