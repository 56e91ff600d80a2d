// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement): a pool element
// that is one structure template (processors and projection are not stood in).
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class SinglePoolElement {
    private final ResourceLocation template;

    public SinglePoolElement(ResourceLocation template) { this.template = template; }

    public StructureTemplate getTemplate(StructureTemplateManager manager) { return manager.getOrCreate(template); }
}
