// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.LevelRenderer): only what is called.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    private static final int FULL_BRIGHT = 15 << 20 | 15 << 4;
    private final Minecraft minecraft;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The stand-in has no light engine, so every position is lit as full sky and block light. */
    public static int m_109541_(Level level, BlockPos pos) {
        return FULL_BRIGHT;
    }
}
