// Stand-in for PalladiumCore (net.threetag.palladiumcore.registry.RegistrySupplier): a registered value with its id.
package net.threetag.palladiumcore.registry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class RegistrySupplier<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final Supplier<T> factory;
    private T value;

    public RegistrySupplier(ResourceLocation id, Supplier<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    /**
     * The factory is called on first use and its result kept, unlike PalladiumCore, where the
     * supplier gives the entry registered under the id.
     */
    @Override
    public synchronized T get() {
        if (this.value == null) this.value = this.factory.get();
        return this.value;
    }
}
