// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.DimensionDataStorage): only what is called.
// Saved data lives in <dataFolder>/<name>.dat (compressed NBT), read on first access and written by save().
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    @Nullable private final File dataFolder;

    /** @param dataFolder where .dat files go, or null to keep data in memory only */
    public DimensionDataStorage(@Nullable File dataFolder) { this.dataFolder = dataFolder; }

    private File file(String name) { return new File(dataFolder, name + ".dat"); }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data != null) return data;
        T made = create.get();
        m_164855_(name, made);
        return made;
    }

    @SuppressWarnings("unchecked")
    @Nullable public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData known = cache.get(name);
        if (known != null || cache.containsKey(name)) return (T) known;
        T read = null;
        if (dataFolder != null && file(name).exists()) {
            try {
                CompoundTag root = NbtIo.m_128937_(file(name));
                read = load.apply(root.m_128469_("data"));
            } catch (IOException e) {
                // The game logs a failed read and gives null, where this stub throws.
                throw new java.io.UncheckedIOException("Error loading saved data: " + name, e);
            }
        }
        // A name with no file is not cached, so each later call checks the disk again; the game
        // caches the null too.
        if (read != null) cache.put(name, read);
        return read;
    }

    public synchronized void m_164855_(String name, SavedData data) { cache.put(name, data); }

    public synchronized void m_78151_() {
        if (dataFolder == null) return;
        cache.forEach((name, data) -> { if (data != null) data.m_77757_(file(name)); });
    }
}
