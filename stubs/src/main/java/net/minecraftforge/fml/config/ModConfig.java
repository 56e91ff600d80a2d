// Stand-in for Forge 47 (net.minecraftforge.fml.config.ModConfig): only what is called.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String modId;
    private final String fileName;
    private Path fullPath;

    /**
     * Takes a mod id, not a mod container, and unlike Forge does not track itself with
     * ConfigTracker.
     */
    public ModConfig(Type type, IConfigSpec<?> spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    public String getFileName() { return fileName; }

    public String getModId() { return modId; }

    @SuppressWarnings("unchecked")
    public <T extends IConfigSpec<T>> IConfigSpec<T> getSpec() { return (IConfigSpec<T>) spec; }

    public Path getFullPath() { return fullPath; }

    void setFullPath(Path path) { fullPath = path; }
}
