// Stand-in for Minecraft 1.20.1 (net.minecraft.core.particles.ParticleTypes): only what is called.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType f_123744_ = simple("flame");
    public static final SimpleParticleType f_123747_ = simple("end_rod");
    public static final ParticleType<ItemParticleOption> f_123752_ = new ParticleType<>(false, "item");
    public static final SimpleParticleType f_123755_ = simple("large_smoke");
    public static final SimpleParticleType f_123759_ = simple("heart");
    public static final SimpleParticleType f_123762_ = simple("smoke");
    public static final SimpleParticleType f_123766_ = simple("totem_of_undying");
    public static final SimpleParticleType f_123777_ = simple("lava");
    public static final SimpleParticleType f_123783_ = simple("soul_fire_flame");
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>(false, "block");
    public static final SimpleParticleType f_123796_ = simple("cloud");
    public static final SimpleParticleType f_123797_ = simple("crit");
    public static final SimpleParticleType f_123809_ = simple("enchant");
    public static final ParticleType<DustParticleOptions> f_123811_ = new ParticleType<>(false, "dust");
    public static final SimpleParticleType f_123813_ = simple("explosion");
    public static final SimpleParticleType f_175830_ = simple("electric_spark");
    public static final SimpleParticleType f_235898_ = simple("sculk_soul");
    public static final SimpleParticleType f_235902_ = simple("sonic_boom");

    /**
     * Types made here go into no registry, unlike the game's, which registers each one under its
     * id as the class loads.
     */
    private static SimpleParticleType simple(String name) { return new SimpleParticleType(false, name); }
}
