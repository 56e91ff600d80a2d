// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.structures.JigsawStructure): the
// minecraft:jigsaw structure type. Its start is the start pool's piece at the chunk's minimum corner, at start_height
// (an "absolute" anchor; other height providers and start_jigsaw_name are not stood in).
package net.minecraft.world.level.levelgen.structure.structures;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;

public final class JigsawStructure extends Structure {
    public static final Codec<JigsawStructure> CODEC = new Codec<>() {
        private final Codec<JigsawStructure> settings = m_226607_(s -> new JigsawStructure(s, null, 0, 0, false, Optional.empty(), 0));

        @Override public JigsawStructure decode(JsonElement json) {
            JsonObject o = json.getAsJsonObject();
            // The values are read without the game's range checks (size 0 to 7,
            // max_distance_from_center 1 to 128), so values outside those ranges still decode.
            return new JigsawStructure(settings.decode(json).f_226555_, new ResourceLocation(o.get("start_pool").getAsString()), o.get("size").getAsInt(),
                    o.getAsJsonObject("start_height").get("absolute").getAsInt(), o.get("use_expansion_hack").getAsBoolean(),
                    Optional.ofNullable(o.get("project_start_to_heightmap")).map(type -> Heightmap.Types.valueOf(type.getAsString())),
                    o.get("max_distance_from_center").getAsInt());
        }
        @Override public String toString() { return "JigsawStructure"; }
    };

    private final ResourceLocation startPool;
    private final int maxDepth;
    private final int startHeight;
    private final boolean useExpansionHack;
    private final Optional<Heightmap.Types> projectStartToHeightmap;
    private final int maxDistanceFromCenter;

    public JigsawStructure(StructureSettings settings, ResourceLocation startPool, int maxDepth, int startHeight, boolean useExpansionHack,
                           Optional<Heightmap.Types> projectStartToHeightmap, int maxDistanceFromCenter) {
        super(settings);
        this.startPool = startPool; this.maxDepth = maxDepth; this.startHeight = startHeight; this.useExpansionHack = useExpansionHack;
        this.projectStartToHeightmap = projectStartToHeightmap; this.maxDistanceFromCenter = maxDistanceFromCenter;
    }

    @Override public StructureType<?> m_213658_() { return StructureType.JIGSAW; }

    @Override protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        ChunkPos chunk = context.f_226628_();
        // The start pool is looked up by its id each time a start is generated, whereas the game's
        // codec resolves it to a holder when the structure is decoded.
        return JigsawPlacement.m_227238_(context, context.f_226621_().m_175515_(Registries.f_256948_).m_246971_(ResourceKey.m_135785_(Registries.f_256948_, startPool)),
                Optional.empty(), maxDepth, new BlockPos(chunk.m_45604_(), startHeight, chunk.m_45605_()), useExpansionHack, projectStartToHeightmap, maxDistanceFromCenter);
    }
}
