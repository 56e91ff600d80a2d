// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.SoundType): only what is called.
package net.minecraft.world.level.block;

public class SoundType {
    /** STONE */
    public static final SoundType f_56742_ = new SoundType("stone", 1.0F, 1.0F);
    /** GLASS */
    public static final SoundType f_56744_ = new SoundType("glass", 1.0F, 1.0F);
    /** AMETHYST */
    public static final SoundType f_154654_ = new SoundType("amethyst", 1.0F, 1.0F);
    /** DEEPSLATE */
    public static final SoundType f_154677_ = new SoundType("deepslate", 1.0F, 1.0F);
    /** DEEPSLATE_TILES */
    public static final SoundType f_154679_ = new SoundType("deepslate_tiles", 1.0F, 1.0F);

    private final String name;
    public final float f_56727_;
    public final float f_56728_;

    /**
     * Takes a name where Minecraft's constructor takes five sound events after volume and pitch.
     */
    public SoundType(String name, float volume, float pitch) { this.name = name; this.f_56727_ = volume; this.f_56728_ = pitch; }

    @Override public String toString() { return "SoundType[" + name + "]"; }
}
