// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement): only what sbs calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

public class JigsawPlacement {
    /**
     * addPieces. The stand-in has no structure templates, so no jigsaw assembly can be done: a pool
     * without templates yields no generation point.
     */
    public static Optional<Structure.GenerationStub> m_227238_(Structure.GenerationContext context, Holder<StructureTemplatePool> startPool,
                                                               Optional<ResourceLocation> startJigsaw, int maxDepth, BlockPos pos, boolean useExpansionHack,
                                                               Optional<Heightmap.Types> projectStartToHeightmap, int maxDistanceFromCenter) {
        return Optional.empty();
    }
}
