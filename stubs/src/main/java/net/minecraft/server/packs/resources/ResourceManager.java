// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.ResourceManager): only what is called.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

/**
 * Declares only namespaces and the filtered resource listing.
 */
public interface ResourceManager extends ResourceProvider {
    Set<String> m_7187_();
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);
}
