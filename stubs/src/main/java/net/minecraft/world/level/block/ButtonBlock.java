// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.ButtonBlock): only what is called.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ButtonBlock extends Block {
    public ButtonBlock(BlockBehaviour.Properties properties) { super(properties); }
}
