package net.milator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import standin.game.SinglePlayer;

/** Run-side steps of FaultstoneGenTest, inside the game. */
public final class FaultstoneGenRun {
    private static final int CHUNKS = 12;

    /**
     * The player steps into each chunk of a 12 x 12 square from chunk [4, 4] (fresh ground: the spawn's chunks are loaded), a
     * tick in each. Returns the chunks loaded then and each faultstone in them: where, the block under it, and whether the
     * 5x5 pad around it is clear two high.
     */
    public static Object walk(SinglePlayer game) {
        ServerPlayer player = game.player();
        ServerLevel level = (ServerLevel) player.m_9236_();
        int startX = (int) Math.floor(player.m_20185_()) + 64, startZ = (int) Math.floor(player.m_20189_()) + 64;
        for (int cx = 0; cx < CHUNKS; cx++) {
            for (int cz = 0; cz < CHUNKS; cz++) {
                player.m_8999_(level, startX + cx * 16 + 8.5, player.m_20186_(), startZ + cz * 16 + 8.5, 0, 0);
                game.tick();
            }
        }
        int loaded = 0;
        List<String> stones = new ArrayList<>();
        for (int cx = (startX >> 4) - 1; cx <= (startX >> 4) + CHUNKS; cx++) {
            for (int cz = (startZ >> 4) - 1; cz <= (startZ >> 4) + CHUNKS; cz++) {
                if (!level.m_7726_().m_5563_(cx, cz)) continue;
                loaded++;
                for (int x = cx * 16; x < cx * 16 + 16; x++)
                    for (int z = cz * 16; z < cz * 16 + 16; z++) {
                        BlockPos top = new BlockPos(x, level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
                        if (level.m_8055_(top).m_60713_(AwakeningContent.FAULTSTONE.get())) stones.add(describe(level, top));
                    }
            }
        }
        // The placed features the level's biome was given (by the mod's biome modifier, when the biome is in its tag).
        var placed = level.m_9598_().m_175515_(ResourceKey.<PlacedFeature>m_135788_(new ResourceLocation("worldgen/placed_feature")));
        List<ResourceLocation> features = new ArrayList<>();
        level.m_204166_(player.m_20183_()).m_203334_().m_47536_().features().forEach(step -> step.forEach(f -> features.add(placed.m_7981_(f.m_203334_()))));
        return level.m_46472_().m_135782_() + ": " + loaded + " chunks, biome features " + features + ", faultstones " + stones;
    }

    private static String describe(ServerLevel level, BlockPos pos) {
        boolean clear = true;
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                if (x != 0 || z != 0) clear &= level.m_8055_(pos.m_7918_(x, 0, z)).m_60795_() && level.m_8055_(pos.m_7918_(x, 1, z)).m_60795_();
        return pos.m_123344_() + " on " + BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos.m_7495_()).m_60734_())
                + (clear ? ", pad clear" : ", pad blocked");
    }
}
