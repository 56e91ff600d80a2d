// Stand-in for Minecraft 1.20.1 (net.minecraft.tags.BlockTags): only what is called. Members as in vanilla 1.20.1 data.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** ICE */
    public static final TagKey<Block> f_13047_ = TagKey.vanilla(Registries.f_256747_, "ice", "ice", "packed_ice", "blue_ice", "frosted_ice");
    /** DIRT */
    public static final TagKey<Block> f_144274_ = TagKey.vanilla(Registries.f_256747_, "dirt", "dirt", "grass_block", "podzol", "coarse_dirt",
            "mycelium", "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots");

    private BlockTags() {}
}
