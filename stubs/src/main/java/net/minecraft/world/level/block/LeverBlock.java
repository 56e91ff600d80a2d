// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.LeverBlock): only what is called.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class LeverBlock extends Block {
    public LeverBlock(BlockBehaviour.Properties properties) { super(properties); }
}
