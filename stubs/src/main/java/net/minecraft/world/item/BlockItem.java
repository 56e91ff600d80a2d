// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.BlockItem): only what is called.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block m_40614_() { return block; }
    /** A block item is named by its block. */
    @Override public String m_5524_() { return block.m_7705_(); }

    /**
     * useOn (place, with Forge's onPlaceItemIntoWorld around it): the block goes into the block clicked if that is
     * replaceable, else in front of the clicked face if that spot is, unless a living entity stands in its shape.
     * Forge's EntityPlaceEvent follows the setting: a cancel puts the old block back and keeps the item; otherwise a
     * player who doesn't build instantly spends one.
     */
    @Override public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        BlockPos pos = level.m_8055_(context.m_8083_()).m_247087_() ? context.m_8083_() : context.m_8083_().m_121945_(context.m_43719_());
        BlockState state = block.m_49966_();
        if (!level.m_8055_(pos).m_247087_()) return InteractionResult.FAIL;
        for (AABB part : state.m_60812_(level, pos).m_83299_())
            if (!level.m_6443_(LivingEntity.class, part.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), entity -> !entity.m_5833_()).isEmpty()) return InteractionResult.FAIL;
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        if (ForgeEventFactory.onBlockPlace(player, snapshot, context.m_43719_())) {
            level.m_7731_(pos, snapshot.getReplacedBlock(), 3);
            return InteractionResult.FAIL;
        }
        if (player == null || !player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
