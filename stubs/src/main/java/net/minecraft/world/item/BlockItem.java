// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.BlockItem): only what sbs calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block m_40614_() { return block; }
    /** A block item is named by its block. */
    @Override public String m_5524_() { return block.m_7705_(); }
}
