// Stand-in for Forge 47 (net.minecraftforge.fml.config.IConfigSpec): a config spec that can be
// saved to and loaded from a file.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    boolean isLoaded();

    /** Reads the file (writing it with defaults first when absent) and marks the spec loaded. */
    void load(Path file);

    void unload();
}
