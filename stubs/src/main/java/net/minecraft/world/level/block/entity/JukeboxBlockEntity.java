// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.JukeboxBlockEntity): holds one music disc and plays
// it for the disc's length (and a second more); popping it out drops it above the jukebox.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.RecordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.f_41583_;
    private long tickCount;
    private long recordStartedTick;
    private boolean isPlaying;

    public JukeboxBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58921_, pos, state); }

    public boolean m_272025_() { return !item.m_41619_() && isPlaying; }
    public ItemStack m_8020_(int slot) { return slot == 0 ? item : ItemStack.f_41583_; }

    /** setFirstItem: a music disc goes in and starts playing. */
    public void setFirstItem(ItemStack stack) {
        if (!(stack.m_41720_() instanceof RecordItem) || m_58904_() == null) return;
        item = stack;
        recordStartedTick = tickCount;
        isPlaying = true;
    }

    /** popOutRecord: the disc leaves the jukebox as an item just above it. */
    public void popOutRecord() {
        Level level = m_58904_();
        if (level == null || level.f_46443_ || item.m_41619_()) return;
        ItemStack disc = item;
        item = ItemStack.f_41583_;
        isPlaying = false;
        BlockPos pos = m_58899_();
        ItemEntity drop = new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 1.01D, pos.m_123343_() + 0.5D, disc.m_41777_());
        drop.m_32060_();
        level.m_7967_(drop);
    }

    /** playRecordTick: a disc stops playing a second after its length. */
    public static void playRecordTick(Level level, BlockPos pos, BlockState state, JukeboxBlockEntity jukebox) {
        if (jukebox.m_272025_() && jukebox.item.m_41720_() instanceof RecordItem record
                && jukebox.tickCount >= jukebox.recordStartedTick + record.getLengthInTicks() + 20L) jukebox.isPlaying = false;
        jukebox.tickCount++;
    }
}
