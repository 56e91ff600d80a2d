// Stand-in for Minecraft 1.20.1 (net.minecraft.core.particles.ParticleType): only what is called.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final String name;
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter, String name) {
        this.overrideLimiter = overrideLimiter;
        this.name = name;
    }
    /**
     * Prints "minecraft:" plus the name given here, while the game's ParticleType keeps no name
     * and has no toString of its own.
     */
    @Override public String toString() { return "minecraft:" + name; }
}
