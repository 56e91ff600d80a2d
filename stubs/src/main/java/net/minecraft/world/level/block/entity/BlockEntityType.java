// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.BlockEntityType): only what is called.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    /** CHEST */
    public static final BlockEntityType<ChestBlockEntity> f_58918_ = Builder.m_155273_(ChestBlockEntity::new, Blocks.f_50087_).m_58966_(null);
    /** JUKEBOX */
    public static final BlockEntityType<JukeboxBlockEntity> f_58921_ = Builder.m_155273_(JukeboxBlockEntity::new, Blocks.f_50131_).m_58966_(null);

    private final BlockEntityType.BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntityType.BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory; this.validBlocks = validBlocks;
    }


    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T m_155267_(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntityType.BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntityType.BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) { this.factory = factory; this.validBlocks = validBlocks; }

        public static <T extends BlockEntity> BlockEntityType.Builder<T> m_155273_(BlockEntityType.BlockEntitySupplier<? extends T> factory, Block... blocks) {
            // Set.of throws IllegalArgumentException for a block given twice, whereas Minecraft's
            // builder uses ImmutableSet.copyOf and keeps one copy.
            return new Builder<>(factory, Set.of(blocks));
        }

        /** The data-fixer type argument is not modelled (the mod passes null). */
        public BlockEntityType<T> m_58966_(@Nullable Object dataType) { return new BlockEntityType<>(factory, validBlocks); }
    }
}
