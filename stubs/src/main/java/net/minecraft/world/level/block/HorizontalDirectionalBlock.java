// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.HorizontalDirectionalBlock): only what is called.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class HorizontalDirectionalBlock extends Block {
    /**
     * Values are listed north, south, west, east, while Minecraft's horizontal facing runs north,
     * east, south, west.
     */
    public static final DirectionProperty f_54117_ = DirectionProperty.m_156003_("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    protected HorizontalDirectionalBlock(BlockBehaviour.Properties properties) { super(properties); }
}
