// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.NoteBlock): a harp note block (its instrument is not read
// from the block below); using it moves its note up one and plays it, hitting it plays it, with Forge's NoteBlockEvent.Play.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.NoteBlockEvent;

public class NoteBlock extends Block {
    public static final IntegerProperty NOTE = IntegerProperty.m_61631_("note", 0, 24);

    public NoteBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(NOTE); }

    /** playNote: a harp only sounds with air above it. */
    private void playNote(BlockState state, Level level, BlockPos pos) {
        if (level.m_8055_(pos.m_7494_()).m_60795_()) level.m_7696_(pos, this, 0, 0);
    }

    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        state = state.m_61124_(NOTE, (state.m_61143_(NOTE) + 1) % 25);
        level.m_7731_(pos, state, 3);
        playNote(state, level, pos);
        return InteractionResult.CONSUME;
    }

    @Override public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        if (!level.f_46443_) playNote(state, level, pos);
    }

    /** triggerEvent: Forge's play event first (a cancel plays nothing), then the note at its pitch, loud (volume 3). */
    @Override public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        NoteBlockEvent.Play event = new NoteBlockEvent.Play(level, pos, state, state.m_61143_(NOTE), NoteBlockInstrument.HARP);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        float pitch = (float) Math.pow(2.0D, (event.getVanillaNoteId() - 12) / 12.0D);
        SoundEvent sound = SoundEvent.m_262824_(new ResourceLocation("minecraft", "block.note_block." + event.getInstrument().name().toLowerCase(java.util.Locale.ROOT)));
        level.m_6263_(null, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, SoundSource.RECORDS, 3.0F, pitch);
        return true;
    }
}
