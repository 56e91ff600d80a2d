// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.WorldGenLevel): only what is called.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface WorldGenLevel extends ServerLevelAccessor {
    long m_7328_();
    /** getBiome (the game's LevelReader). */
    Holder<Biome> m_204166_(BlockPos pos);
}
