// Stand-in for Forge 47 (net.minecraftforge.registries.GameData): fires the registration events.
package net.minecraftforge.registries;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class GameData {
    private static final Set<ResourceKey<? extends Registry<?>>> KNOWN = new LinkedHashSet<>();

    static synchronized void noteRegistry(ResourceKey<? extends Registry<?>> key) { KNOWN.add(key); }

    /** Fires a RegisterEvent on the mod bus for each registry a DeferredRegister or ForgeRegistries names. */
    public static void postRegisterEvents() {
        ForgeRegistries.init();
        Set<ResourceKey<? extends Registry<?>>> keys;
        synchronized (GameData.class) { keys = new LinkedHashSet<>(KNOWN); }
        for (ResourceKey<? extends Registry<?>> key : keys) {
            FMLJavaModLoadingContext.get().getModEventBus().post(new RegisterEvent(key));
        }
    }
}
