// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.JukeboxBlockEntity): only what sbs calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.f_41583_;
    private boolean isPlaying;

    public JukeboxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public boolean m_272025_() { return !item.m_41619_() && isPlaying; }
    public ItemStack m_8020_(int slot) { return slot == 0 ? item : ItemStack.f_41583_; }
}
