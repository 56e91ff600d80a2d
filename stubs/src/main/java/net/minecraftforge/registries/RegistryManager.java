// Stand-in for Forge 47 (net.minecraftforge.registries.RegistryManager): every registry by its key,
// each backed by the vanilla registry BuiltInRegistries declares for that key when there is one.
package net.minecraftforge.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();
    private final Map<ResourceLocation, ForgeRegistry<?>> registries = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <V> ForgeRegistry<V> getRegistry(ResourceKey<? extends Registry<V>> key) {
        // Forge gives null for a registry it lacks; this stub makes one on first request, backed
        // by the matching BuiltInRegistries registry or a new empty one.
        return (ForgeRegistry<V>) registries.computeIfAbsent(key.m_135782_(),
                k -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key, (Registry<V>) builtIn(k)));
    }

    public List<ResourceLocation> getRegistryNames() { return List.copyOf(registries.keySet()); }

    private static Registry<?> builtIn(ResourceLocation name) {
        for (Field f : BuiltInRegistries.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || !Registry.class.isAssignableFrom(f.getType())) continue;
            try {
                Registry<?> r = (Registry<?>) f.get(null);
                if (r != null && r.m_123023_().m_135782_().equals(name)) return r;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
