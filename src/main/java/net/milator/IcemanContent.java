/*
 * Registers one block under the id "iceman_ice" in AwakeningContent.BLOCKS, built by a supplier
 * with PushReaction.BLOCK. Calling the empty init loads the class, so the static registration
 * runs.
 */
package net.milator;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.RegistryObject;

public final class IcemanContent {
    public static final RegistryObject<Block> ICE = AwakeningContent.BLOCKS.register("iceman_ice",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60978_(1.2f).m_60911_(0.98f)
                    .m_60918_(SoundType.f_56744_).m_60955_().m_222994_().m_278166_(PushReaction.BLOCK)));

    public static void init() {}
}
