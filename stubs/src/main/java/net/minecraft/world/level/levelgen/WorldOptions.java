// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.WorldOptions): only what is called.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;
    private final boolean generateStructures;
    private final boolean generateBonusChest;

    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this.seed = seed; this.generateStructures = generateStructures; this.generateBonusChest = generateBonusChest;
    }

    public boolean m_247749_() { return generateStructures; }
}
