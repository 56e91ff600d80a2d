/*
 * A block with an attached MirrorReturnEntity. A server-side player who uses it is passed, along
 * with the block position, to MirrorRealmService.useReturn.
 */
package net.milator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class MirrorReturnBlock extends BaseEntityBlock {
    public MirrorReturnBlock(BlockBehaviour.Properties properties) { super(properties); }
    /**
     * MODEL is returned explicitly because BaseEntityBlock otherwise does not render a block
     * model.
     */
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity m_142194_(BlockPos position, BlockState state) { return new MirrorReturnEntity(position, state); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos position, Player player, InteractionHand hand, BlockHitResult hit) {
        // Players that are not ServerPlayer instances are ignored. Every caller gets the result of
        // m_19078_ applied to the level's f_46443_ flag.
        if (player instanceof ServerPlayer serverPlayer) MirrorRealmService.useReturn(serverPlayer, position);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
