/*
 * Generates faultstones during world generation, only when the server config enables them. A spot
 * qualifies if it is at least 8 blocks above the world's minimum height and is a natural site. The
 * faultstone is then placed with a random aspect.
 */
package net.milator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

// Places a faultstone with a random aspect on suitable open ground.
public final class AwakeningFeature extends Feature<NoneFeatureConfiguration> {
    public AwakeningFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    /**
     * Public so other code can apply the same site test. The floor directly below must match the
     * block tag or one of the four listed blocks.
     */
    public static boolean natural(LevelAccessor level, BlockPos pos) {
        BlockState floor = level.m_8055_(pos.m_7495_());
        if (!floor.m_204336_(BlockTags.f_144274_) && !floor.m_60713_(Blocks.f_50069_) && !floor.m_60713_(Blocks.f_49992_)
            && !floor.m_60713_(Blocks.f_49994_) && !floor.m_60713_(Blocks.f_50127_)) return false;
        // A clear 5x5 pad, two blocks high, on sturdy ground.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                BlockPos under = pos.m_7918_(x, 0, z);
                // Each of the 25 columns, from x and z of -2 to 2, needs air at pos height and one
                // above, and a block below with a sturdy top face. One blocked column rejects the
                // site.
                if (!level.m_8055_(under).m_60795_() || !level.m_8055_(under.m_7494_()).m_60795_()
                    || !level.m_8055_(under.m_7495_()).m_60783_(level, under.m_7495_(), Direction.UP))
                    return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!ServerConfig.on(ServerConfig.FAULTSTONES)) return false;
        var level = context.m_159774_();
        BlockPos pos = context.m_159777_();
        // For example, with a minimum height of -64, pos must be at y -56 or higher.
        if (pos.m_123342_() < level.m_141937_() + 8 || !natural(level, pos)) return false;
        // The random value from 0 to 3 covers the full ASPECT range. Flag 2 sends the change to
        // clients.
        return level.m_7731_(pos, AwakeningContent.FAULTSTONE.get().m_49966_()
            .m_61124_(AwakeningBlock.ASPECT, context.m_225041_().m_188503_(4)), 2);
    }
}
