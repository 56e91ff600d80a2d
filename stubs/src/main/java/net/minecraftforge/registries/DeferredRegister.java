// Stand-in for Forge 47 (net.minecraftforge.registries.DeferredRegister): keeps its entries and creates
// them when the mod bus fires RegisterEvent for its registry.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> reg, String modid) {
        return new DeferredRegister<>(reg.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (seenRegisterEvent) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        ResourceLocation key = new ResourceLocation(modid, name);
        @SuppressWarnings({"unchecked", "rawtypes"})
        RegistryObject<I> ret = new RegistryObject<>(key, (ResourceKey) registryKey);
        @SuppressWarnings("unchecked")
        RegistryObject<T> asT = (RegistryObject<T>) ret;
        if (entries.putIfAbsent(asT, sup) != null) throw new IllegalArgumentException("Duplicate registration " + name);
        return ret;
    }

    public void register(IEventBus bus) {
        if (registered) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        registered = true;
        // Only noted keys get a RegisterEvent from this stub's GameData, whereas Forge fires it
        // for every registry.
        GameData.noteRegistry(registryKey);
        bus.addListener(net.minecraftforge.eventbus.api.EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    public Collection<RegistryObject<T>> getEntries() { return Collections.unmodifiableSet(entries.keySet()); }

    public ResourceKey<? extends Registry<T>> getRegistryKey() { return registryKey; }

    public ResourceLocation getRegistryName() { return registryKey.m_135782_(); }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        seenRegisterEvent = true;
        ForgeRegistry<T> registry = RegistryManager.ACTIVE.getRegistry(registryKey);
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            registry.register(e.getKey().getId(), value);
            e.getKey().updateReference(value);
        }
    }
}
