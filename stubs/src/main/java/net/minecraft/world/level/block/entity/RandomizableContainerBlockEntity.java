// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity): only what sbs calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RandomizableContainerBlockEntity extends BlockEntity {
    @Nullable protected ResourceLocation f_59605_;
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public void m_59626_(ResourceLocation lootTable, long seed) { this.f_59605_ = lootTable; this.f_59606_ = seed; }
}
