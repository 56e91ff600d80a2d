// Stand-in for Forge 47 (net.minecraftforge.fml.config.ConfigTracker): keeps the registered configs
// and loads them from a folder (e.g. <world>/serverconfig when a server starts).
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    /**
     * A second config with a file name already tracked is simply added here, while Forge's tracker
     * throws on such a conflict.
     */
    public void track(ModConfig config) { configs.add(config); }

    public List<ModConfig> configs() { return List.copyOf(configs); }

    public void loadConfigs(ModConfig.Type type, Path folder) {
        for (ModConfig config : configs) {
            if (config.getType() != type) continue;
            Path file = folder.resolve(config.getFileName());
            config.setFullPath(file);
            config.getSpec().load(file);
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(config));
        }
    }

    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs) {
            if (config.getType() != type) continue;
            FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Unloading(config));
            config.getSpec().unload();
        }
    }
}
