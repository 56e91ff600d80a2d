// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.ClipContext): only what is called.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final ClipContext.Block block;
    private final ClipContext.Fluid fluid;
    @Nullable private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, @Nullable Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity;
    }

    public Vec3 m_45693_() { return to; }
    public Vec3 m_45702_() { return from; }

    /** The block's outline shape, or its collision shape for COLLIDER and FALLDAMAGE_RESETTING. */
    public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) {
        // VISUAL gets the outline shape here rather than the game's visual shape.
        // FALLDAMAGE_RESETTING gets the collision shape, where the game gives a full block only to
        // fall-damage-resetting blocks.
        return block == Block.OUTLINE || block == Block.VISUAL
                ? state.m_60734_().m_5940_(state, level, pos, CollisionContext.m_82749_())
                : state.m_60812_(level, pos);
    }
    /** A full block for fluids this context stops at (fluid heights are not modelled). */
    public VoxelShape m_45698_(FluidState state, BlockGetter level, BlockPos pos) {
        if (fluid == Fluid.NONE || state.m_76178_()) return Shapes.m_83040_();
        if (fluid == Fluid.SOURCE_ONLY && !state.m_76170_()) return Shapes.m_83040_();
        // WATER stops at any fluid here, where the game stops only at water.
        return Shapes.m_83144_();
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
