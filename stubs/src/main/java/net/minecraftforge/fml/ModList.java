// Stand-in for Forge 47 (net.minecraftforge.fml.ModList): only what is called. Holds the ids of the
// mods present in this JVM (the loader adds them).
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    public void addLoaded(String modId) { loaded.add(modId); }
}
