/*
 * Block entity for MirrorReturnBlock that carries an optional owner UUID and keeps it in its tag
 * under the Owner key.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class MirrorReturnEntity extends BlockEntity {
    UUID owner;

    public MirrorReturnEntity(BlockPos position, BlockState state) {
        super((BlockEntityType) MirrorRealmContent.RETURN_ENTITY.get(), position, state);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // A null owner writes no Owner key, and loading a tag without that key sets owner back to
        // null.
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
