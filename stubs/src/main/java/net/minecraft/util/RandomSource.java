// Stand-in for Minecraft 1.20.1 (net.minecraft.util.RandomSource): only what is called.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() { return new Simple(new Random().nextLong()); }
    static RandomSource m_216335_(long seed) { return new Simple(seed); }

    RandomSource m_213769_();
    void m_188584_(long seed);
    int m_188502_();
    int m_188503_(int bound);
    long m_188505_();
    boolean m_188499_();
    float m_188501_();
    double m_188500_();
    double m_188583_();

    /**
     * Backed by java.util.Random, which allows use from several threads; the game's
     * LegacyRandomSource reports concurrent access as an error.
     */
    final class Simple implements RandomSource {
        private final Random random;
        Simple(long seed) { random = new Random(seed); }
        @Override public RandomSource m_213769_() { return new Simple(random.nextLong()); }
        @Override public void m_188584_(long seed) { random.setSeed(seed); }
        @Override public int m_188502_() { return random.nextInt(); }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public long m_188505_() { return random.nextLong(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public double m_188583_() { return random.nextGaussian(); }
    }
}
