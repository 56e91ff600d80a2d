// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager):
// templates by id, read once from data/<namespace>/structures/<path>.nbt on the class path.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class StructureTemplateManager {
    private final ResourceManager resources;
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();

    public StructureTemplateManager(ResourceManager resources) { this.resources = resources; }

    /** getOrCreate: the template the file holds; as in the game, an id with no file gets an empty template. */
    public synchronized StructureTemplate getOrCreate(ResourceLocation id) {
        return templates.computeIfAbsent(id, key -> {
            StructureTemplate template = new StructureTemplate();
            var file = resources.m_213713_(new ResourceLocation(key.m_135827_(), "structures/" + key.m_135815_() + ".nbt"));
            if (file.isPresent()) {
                try (InputStream in = file.get().m_215507_()) {
                    template.load(NbtIo.m_128939_(in));
                } catch (IOException e) {
                    throw new UncheckedIOException("Can't read structure " + key, e);
                }
            }
            return template;
        });
    }
}
