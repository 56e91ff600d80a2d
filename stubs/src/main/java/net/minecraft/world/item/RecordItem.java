// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.RecordItem): a music disc; used on an empty jukebox it goes in and plays.
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;

public class RecordItem extends Item {
    private final SoundEvent sound;
    private final int lengthInTicks;

    public RecordItem(int comparatorValue, SoundEvent sound, Item.Properties properties, int lengthInSeconds) {
        super(properties);
        this.sound = sound;
        this.lengthInTicks = lengthInSeconds * 20;
    }

    /** useOn: a jukebox without a disc takes a copy of the one held, which is used up. */
    @Override public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        if (!level.m_8055_(context.m_8083_()).m_60713_(Blocks.f_50131_) || !(level.m_7702_(context.m_8083_()) instanceof JukeboxBlockEntity jukebox)
                || !jukebox.m_8020_(0).m_41619_()) return InteractionResult.PASS;
        if (!level.f_46443_) {
            jukebox.setFirstItem(context.m_43722_().m_41777_());
            context.m_43722_().m_41774_(1);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    /** getLengthInTicks. */
    public int getLengthInTicks() { return lengthInTicks; }
}
