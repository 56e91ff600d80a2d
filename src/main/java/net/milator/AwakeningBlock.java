/*
 * Defines one block type that serves as either the faultstone or the lower focus pedestal, as
 * chosen by the constructor flag, and carries an aspect value of 0 to 3 and a spent flag in its
 * state. Each placed block gets an AwakeningStone block entity, which does the real work. Ticks go
 * to AwakeningStone.tick. Main-hand right-clicks on the server go to stone.interact. When the
 * block is replaced by a different block, stone.removed runs while the entity can still be looked
 * up.
 */
package net.milator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

// Shared by the faultstone and the awakening focus.
public final class AwakeningBlock extends BaseEntityBlock {
    /**
     * Range 0 to 3 matches the four values rolled when faultstones are generated.
     */
    public static final IntegerProperty ASPECT = IntegerProperty.m_61631_("aspect", 0, 3);
    public static final BooleanProperty SPENT = BooleanProperty.m_61465_("spent");

    /**
     * Fixed at construction, so one instance is either a focus or a faultstone and only the
     * outline height differs.
     */
    public final boolean focus;

    public AwakeningBlock(boolean focus, BlockBehaviour.Properties properties) {
        super(properties);
        this.focus = focus;
        // The default state starts at aspect 0 and not spent.
        this.m_49959_(this.f_49792_.m_61090_()
            .m_61124_(ASPECT, 0).m_61124_(SPENT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties have to be declared here, or setting them on the default state in the
        // constructor would fail.
        builder.m_61104_(ASPECT, SPENT);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    // The focus is a lower pedestal than the faultstone.
    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Units are sixteenths of a block, so the shape is 14 by 14 wide and 8 (focus) or 10
        // (faultstone) high.
        return Block.m_49796_(1, 0, 1, 15, focus ? 8 : 10, 15);
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // Pistons cannot push this block.
        return PushReaction.BLOCK;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new AwakeningStone(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is only returned for the stone's own block entity type, so entities of any
        // other type get no tick.
        return m_152132_(type, AwakeningContent.STONE.get(),
            (lvl, p, st, stone) -> AwakeningStone.tick(lvl, p, st, stone));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks pass, so one click is never handled twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client level reports success without acting, and the server does the actual
        // interaction.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof AwakeningStone stone) {
            // CONSUME when the stone accepts the interaction, FAIL when it refuses.
            return stone.interact(sp, hand) ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        // Only runs when the block itself changes. State-only updates, such as flipping SPENT,
        // keep the entity and do not call removed().
        if (!state.m_60713_(replacement.m_60734_()) && level.m_7702_(pos) instanceof AwakeningStone stone) {
            stone.removed();
        }
        // Called after removed() so the block entity is still present while the stone cleans up.
        super.m_6810_(state, level, pos, replacement, moved);
    }
}
