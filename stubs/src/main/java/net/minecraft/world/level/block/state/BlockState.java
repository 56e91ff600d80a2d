// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.BlockState): only what is called.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
        Block.registerStateId(this);
    }

    @Override protected BlockState m_7160_() { return this; }
}
