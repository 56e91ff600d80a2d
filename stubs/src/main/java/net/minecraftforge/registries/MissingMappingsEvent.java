// Stand-in for Forge 47 (net.minecraftforge.registries.MissingMappingsEvent): only what is called.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    private final ResourceKey<? extends Registry<?>> key;
    private final IForgeRegistry<?> registry;
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> key, IForgeRegistry<?> registry, Collection<Mapping<?>> missed) {
        this.key = key;
        this.registry = registry;
        this.mappings = List.copyOf(missed);
    }

    public ResourceKey<? extends Registry<?>> getKey() { return key; }

    public IForgeRegistry<?> getRegistry() { return registry; }

    /** The missing mappings of the given registry whose namespace is the given one. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        List<Mapping<T>> out = new ArrayList<>();
        if (!registryKey.equals(key)) return out;
        for (Mapping<?> m : mappings) if (m.key.m_135827_().equals(namespace)) out.add((Mapping<T>) m);
        return out;
    }

    public enum Action { DEFAULT, IGNORE, WARN, FAIL, REMAP }

    public static class Mapping<T> {
        private final IForgeRegistry<T> registry;
        private final ResourceLocation key;
        private final int id;
        private Action action = Action.DEFAULT;
        private T target;

        public Mapping(IForgeRegistry<T> registry, ResourceLocation key, int id) {
            this.registry = registry;
            this.key = key;
            this.id = id;
        }

        public ResourceLocation getKey() { return key; }

        public int getId() { return id; }

        public IForgeRegistry<T> getRegistry() { return registry; }

        public Action getAction() { return action; }

        public T getTarget() { return target; }

        public void ignore() { action = Action.IGNORE; }

        public void warn() { action = Action.WARN; }

        public void fail() { action = Action.FAIL; }

        /**
         * Forge rejects a null target or one missing from the registry; this stub stores any
         * target unchecked.
         */
        public void remap(T target) {
            this.target = target;
            action = Action.REMAP;
        }
    }
}
