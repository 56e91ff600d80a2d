// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement): only what is called.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;

public class JigsawPlacement {
    /**
     * addPieces: the start pool's element drawn with the context's random, as a piece at pos whose ground level lands on
     * pos's height (or, projected, on the heightmap's height at the piece's middle plus pos's). The start is at the piece's
     * middle. Jigsaw blocks are not followed (no start jigsaw, no child pieces) and the piece is not rotated.
     */
    public static Optional<Structure.GenerationStub> m_227238_(Structure.GenerationContext context, Holder<StructureTemplatePool> startPool,
                                                               Optional<ResourceLocation> startJigsaw, int maxDepth, BlockPos pos, boolean useExpansionHack,
                                                               Optional<Heightmap.Types> projectStartToHeightmap, int maxDistanceFromCenter) {
        SinglePoolElement element = startPool.m_203334_().getRandomTemplate(context.f_226626_());
        PoolElementStructurePiece piece = new PoolElementStructurePiece(element.getTemplate(context.f_226625_()), pos);
        BlockPos center = piece.center();
        int y = projectStartToHeightmap.isPresent() ? pos.m_123342_() + context.f_226622_().m_223221_(center.m_123341_(), center.m_123343_(),
                projectStartToHeightmap.get(), context.f_226629_(), context.f_226624_()) : pos.m_123342_();
        piece.move(0, y - (pos.m_123342_() + piece.getGroundLevelDelta()), 0);
        return Optional.of(new Structure.GenerationStub(new BlockPos(center.m_123341_(), y, center.m_123343_()), List.of(piece)));
    }
}
