/*
 * Generates one of three jigsaw sites selected by the site string, which also picks the structure
 * type and the template pool "sbs:<site>". The wreck searches the chunk's noise column for a
 * solid, fluid-free block with open air above and gives up if none exists. The two other sites
 * require a noise-based generator whose checked key matches the site's sbs biome and sit on the
 * surface.
 */
package net.milator;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;

public final class BoosterSiteStructure extends Structure {
    private final String site;

    public BoosterSiteStructure(StructureSettings settings, String site) {
        super(settings);
        this.site = site;
    }

    public static Codec<BoosterSiteStructure> codec(String site) {
        return m_226607_(settings -> new BoosterSiteStructure(settings, site));
    }

    /**
     * Any site string other than the two named ones gets the future-site type.
     */
    public StructureType<?> m_213658_() {
        return site.equals("time_sphere_wreck") ? SidewaysMod.BOOSTER_WRECK.get()
                : site.equals("past_observatory") ? SidewaysMod.BOOSTER_PAST_SITE.get()
                : SidewaysMod.BOOSTER_FUTURE_SITE.get();
    }

    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        int x = context.f_226628_().m_151390_();
        int z = context.f_226628_().m_151393_();
        int y = 0;
        if (site.equals("time_sphere_wreck")) {
            NoiseColumn column = context.f_226622_().m_214184_(x, z, context.f_226629_(), context.f_226624_());
            boolean buried = false;
            // Highest solid, fluid-free block between 106 and 34 with eight air blocks above it.
            for (int top = 106; top >= 34; top--) {
                // Air and any block holding fluid are skipped. Scanning downward means the highest
                // match wins, e.g. solid at 70 with air from 71 to 78 gives y 70.
                if (column.m_183556_(top).m_60795_() || !column.m_183556_(top).m_60819_().m_76178_()) {
                    continue;
                }
                boolean pocket = true;
                for (int add = 1; add <= 8; add++) {
                    if (!column.m_183556_(top + add).m_60795_()) {
                        pocket = false;
                        break;
                    }
                }
                if (pocket) {
                    y = top;
                    buried = true;
                    break;
                }
            }
            // No pocket in the range means no structure in this chunk.
            if (!buried) {
                return Optional.empty();
            }
        } else {
            String biome = site.equals("past_observatory") ? "verdant_past" : "fallen_future";
            if (!(context.f_226622_() instanceof NoiseBasedChunkGenerator generator)
                    || !generator.m_224341_().m_203543_().map(key -> key.m_135782_()
                    .equals(new ResourceLocation("sbs", biome))).orElse(false)) {
                return Optional.empty();
            }
            // One below the generation surface height, so the start position is the top block
            // rather than the air above it.
            y = context.f_226622_().m_223221_(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                    context.f_226629_(), context.f_226624_()) - 1;
        }
        // The pool is looked up by the same site string, so each site name needs a matching sbs
        // template pool.
        return JigsawPlacement.m_227238_(context, context.f_226621_()
                        .m_175515_(Registries.f_256948_)
                        .m_246971_(ResourceKey.m_135785_(Registries.f_256948_, new ResourceLocation("sbs", site))),
                Optional.empty(), 1, new BlockPos(x, y, z), false, Optional.empty(), 32);
    }
}
