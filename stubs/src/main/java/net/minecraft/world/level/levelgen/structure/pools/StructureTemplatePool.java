// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool): a pool's
// elements, each listed as many times as its weight (data/<ns>/worldgen/template_pool).
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;
import net.minecraft.util.RandomSource;

public class StructureTemplatePool {
    private final List<SinglePoolElement> templates;

    public StructureTemplatePool(List<SinglePoolElement> templates) { this.templates = templates; }

    public SinglePoolElement getRandomTemplate(RandomSource random) { return templates.get(random.m_188503_(templates.size())); }
}
