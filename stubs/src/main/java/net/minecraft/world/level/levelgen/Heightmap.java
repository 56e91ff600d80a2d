// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.Heightmap): only what is called.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private static final Predicate<BlockState> NOT_AIR = state -> !state.m_60795_();
    private static final Predicate<BlockState> MATERIAL_MOTION_BLOCKING = state -> !state.m_60795_() && (state.m_60815_() || !state.m_60819_().m_76178_() || !state.m_60812_(null, null).m_83281_());

    public enum Types {
        WORLD_SURFACE_WG(NOT_AIR), WORLD_SURFACE(NOT_AIR), OCEAN_FLOOR_WG(MATERIAL_MOTION_BLOCKING), OCEAN_FLOOR(MATERIAL_MOTION_BLOCKING),
        /**
         * Both share the ocean-floor test here; the game's no-leaves type also skips leaves.
         */
        MOTION_BLOCKING(MATERIAL_MOTION_BLOCKING), MOTION_BLOCKING_NO_LEAVES(MATERIAL_MOTION_BLOCKING);

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) { this.isOpaque = isOpaque; }

        public Predicate<BlockState> m_64299_() { return isOpaque; }
    }
}
