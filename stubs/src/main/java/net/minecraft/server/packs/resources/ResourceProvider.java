// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.ResourceProvider): only what is called.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/**
 * Finds a resource by location; the defaults throw FileNotFoundException when absent, or open it.
 */
@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> m_213713_(ResourceLocation location);

    default Resource m_215593_(ResourceLocation location) throws FileNotFoundException {
        return m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    default InputStream m_215595_(ResourceLocation location) throws IOException { return m_215593_(location).m_215507_(); }
}
