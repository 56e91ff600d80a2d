// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.JukeboxBlock): its block entity holds the disc (there is
// no has_record state); using a jukebox that holds one pops it out, as does the jukebox going.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class JukeboxBlock extends BaseEntityBlock {
    public JukeboxBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new JukeboxBlockEntity(pos, state); }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(level.m_7702_(pos) instanceof JukeboxBlockEntity jukebox) || jukebox.m_8020_(0).m_41619_()) return InteractionResult.PASS;
        jukebox.popOutRecord();
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        if (!state.m_60713_(replacement.m_60734_()) && level.m_7702_(pos) instanceof JukeboxBlockEntity jukebox) jukebox.popOutRecord();
        super.m_6810_(state, level, pos, replacement, moved);
    }

    @Override @Nullable public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is returned whether or not a disc is held, while Minecraft's jukebox gets one
        // only while its has_record state is true.
        return m_152132_(type, BlockEntityType.f_58921_, JukeboxBlockEntity::playRecordTick);
    }
}
