// Stand-in for PalladiumCore (net.threetag.palladiumcore.registry.PalladiumRegistry): only what is called, by the mod or the Palladium stand-in.
// Entries live in the Forge registry of the same key, so DeferredRegister entries made with getRegistryKey() land here too.
package net.threetag.palladiumcore.registry;

import java.util.Collection;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

public final class PalladiumRegistry<T> {
    private final ResourceKey<Registry<T>> key;

    private PalladiumRegistry(ResourceLocation id) {
        this.key = ResourceKey.m_135788_(id);
    }

    public static <T> PalladiumRegistry<T> create(Class<T> type, ResourceLocation id) {
        return new PalladiumRegistry<>(id);
    }

    public ResourceKey<Registry<T>> getRegistryKey() {
        return this.key;
    }

    private ForgeRegistry<T> registry() {
        return RegistryManager.ACTIVE.getRegistry(this.key);
    }

    public <E extends T> E register(ResourceLocation id, E value) {
        this.registry().register(id, value);
        return value;
    }

    public T get(ResourceLocation id) {
        return this.registry().getValue(id);
    }

    public Collection<T> getValues() {
        return this.registry().getValues();
    }
}
