// Stand-in for Minecraft 1.20.1 (net.minecraft.server.ServerAdvancementManager): only what is called.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    /**
     * Holds only what add puts in, with nothing loaded from data packs.
     */
    private final Map<ResourceLocation, Advancement> advancements = new HashMap<>();

    public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }
    public void add(ResourceLocation id, Advancement advancement) { advancements.put(id, advancement); }
}
