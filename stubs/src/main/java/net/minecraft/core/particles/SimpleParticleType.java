// Stand-in for Minecraft 1.20.1 (net.minecraft.core.particles.SimpleParticleType): only what is called.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    /**
     * Each type made through this constructor is named "simple" here, while the game's types carry
     * no name.
     */
    public SimpleParticleType(boolean overrideLimiter) { this(overrideLimiter, "simple"); }
    SimpleParticleType(boolean overrideLimiter, String name) { super(overrideLimiter, name); }

    @Override public SimpleParticleType m_6012_() { return this; }
}
