/*
 * Quantum door block: a horizontally facing block backed by QuantumDoorEntity, which ticks its
 * opening count. A server player touching a fully opened door is passed to QuantumTravel.enter.
 * Sneak-use by the owner or a creative player turns a portable door back into a device item.
 */
package net.milator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class QuantumDoorBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
    public QuantumDoorBlock(Properties properties) {
        super(properties);
        // FACING is valid here only because m_7926_ adds it while the superclass constructor
        // builds the state definition.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }
    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING); }
    /**
     * The block has no model of its own and is drawn by its block entity renderer.
     */
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new QuantumDoorEntity(pos, state); }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns a ticker only for the door's own entity type, on both sides, so the open count
        // also advances on clients.
        return m_152132_(type, QuantumContent.DOOR_ENTITY.get(), (tickerLevel, pos, blockState, entity) -> QuantumDoorEntity.tick(tickerLevel, pos, blockState, entity));
    }
    @Override public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Entry requires opened to have reached 60, the full opening count.
        if (entity instanceof ServerPlayer player && level.m_7702_(pos) instanceof QuantumDoorEntity door && door.opened >= 60) {
            QuantumTravel.enter(player, door);
        }
    }
    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Sneak-use packs a deployed device back up; only its owner or a creative player may do so
        if (!level.f_46443_ && player.m_6144_() && level.m_7702_(pos) instanceof QuantumDoorEntity door && door.portable) {
            // A non-owner without creative abilities gets FAIL, and the door stays.
            if (!door.owner.equals(player.m_20148_()) && !player.m_150110_().f_35937_) return InteractionResult.FAIL;
            m_49840_(level, pos, new ItemStack(SidewaysMod.QUANTUM_DEVICE.get()));
            level.m_7471_(pos, false);
        }
        // Every other use, sneaking or not, is still reported as handled for the side it runs on.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
