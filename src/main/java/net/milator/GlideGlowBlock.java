/*
 * Provides an invisible light block with no collision, which glide tracks place at their light
 * position and which stays only while a track still claims that spot. acquire places it when the
 * spot is loaded and empty. The block then rechecks itself every 10 ticks and removes itself once
 * no live, unexpired track within two blocks has that light position. release removes it early
 * when a track goes away and no other track claims it.
 */
package net.milator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GlideGlowBlock extends Block {
    public GlideGlowBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level,
                                BlockPos position, CollisionContext context) {
        // Returns an empty collision shape, so entities pass through the light.
        return Shapes.m_83040_();
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos position,
                         BlockState old, boolean moving) {
        // Only the server schedules the first recheck, 10 ticks after placement.
        if (!level.f_46443_) level.m_186460_(position, this, 10);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos position,
                           RandomSource random) {
        // Searches the block's box grown by 2; if no live, unexpired track there names this
        // position, the block is removed, otherwise it is checked again in 10 ticks.
        if (level.m_6443_(GlideTrackEntity.class, new AABB(position).m_82400_(2D),
                        track -> !track.m_213877_()
                                && track.lightPos().equals(position)
                                && track.expires() > level.m_46467_()).isEmpty())
            level.m_7471_(position, false);
        else level.m_186460_(position, this, 10);
    }

    public static void acquire(GlideTrackEntity track) {
        Level level = track.m_9236_(); BlockPos position = track.lightPos();
        // Places only into a loaded air position, so it never replaces an existing block.
        if (level.m_46805_(position) && level.m_8055_(position).m_60795_())
            level.m_7731_(position, GlideContent.GLOW.get().m_49966_(), 3);
    }

    public static void release(GlideTrackEntity gone) {
        Level level = gone.m_9236_(); BlockPos position = gone.lightPos();
        // Leaves out the departing track itself; here expired tracks still count as claims, unlike
        // in the scheduled check.
        if (!level.f_46443_ && level.m_46805_(position)
                && level.m_8055_(position).m_60713_(GlideContent.GLOW.get())
                && level.m_6443_(GlideTrackEntity.class, new AABB(position).m_82400_(2D),
                        track -> track != gone && !track.m_213877_()
                                && track.lightPos().equals(position)).isEmpty())
            level.m_7471_(position, false);
    }
}
