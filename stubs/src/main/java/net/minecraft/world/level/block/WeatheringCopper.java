// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.WeatheringCopper): only what is called.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public interface WeatheringCopper {
    /** getFirst: the unweathered form. The stand-in has no weathering copper blocks, so every state is its own first form. */
    static BlockState m_154906_(BlockState state) { return state; }
}
