// Stand-in for Minecraft 1.20.1 (net.minecraft.util.Mth): only what is called.
package net.minecraft.util;

public class Mth {

    /**
     * Exact Math.sin; the game's Mth.sin reads a precomputed table, so results differ slightly.
     */
    public static float m_14031_(float v) { return (float) Math.sin(v); }
    public static float m_14089_(float v) { return (float) Math.cos(v); }
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }
    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }
    public static float m_14177_(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
    public static double m_14185_(double v) { return v - Math.floor(v); }
    public static float m_14189_(float delta, float start, float end) { return start + delta * m_14177_(end - start); }
}
