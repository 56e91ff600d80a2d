// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.border.WorldBorder): only what is called.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    /**
     * The center stays at 0, 0 and the size at the game's default, since nothing here sets them,
     * unlike the game's border.
     */
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    public double m_61955_() { return Math.max(centerX - size / 2.0D, -2.9999984E7D); }
    public double m_61956_() { return Math.max(centerZ - size / 2.0D, -2.9999984E7D); }
    public double m_61957_() { return Math.min(centerX + size / 2.0D, 2.9999984E7D); }
    public double m_61958_() { return Math.min(centerZ + size / 2.0D, 2.9999984E7D); }
    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_() && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }
    public boolean m_61935_(AABB box) {
        return box.f_82291_ > m_61955_() && box.f_82288_ < m_61957_() && box.f_82293_ > m_61956_() && box.f_82290_ < m_61958_();
    }
}
