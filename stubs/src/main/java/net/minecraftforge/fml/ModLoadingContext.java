// Stand-in for Forge 47 (net.minecraftforge.fml.ModLoadingContext): only what is called.
package net.minecraftforge.fml;

import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private String activeNamespace = "minecraft";

    /**
     * One context is shared by every thread here, where Forge keeps one context per thread.
     */
    public static ModLoadingContext get() { return INSTANCE; }

    public String getActiveNamespace() { return activeNamespace; }

    public void setActiveNamespace(String namespace) { activeNamespace = namespace; }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        ConfigTracker.INSTANCE.track(new ModConfig(type, spec, activeNamespace, fileName));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        registerConfig(type, spec, activeNamespace + "-" + type.extension() + ".toml");
    }
}
