// Stand-in for Forge 47 (net.minecraftforge.common.world.BiomeModifier): only what is called (data/<ns>/forge/biome_modifier).
package net.minecraftforge.common.world;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;

public interface BiomeModifier {
    /** modify: what the modifier changes of the biome, once at server start (only the ADD phase's generation settings are stood in). */
    void modify(Holder<Biome> biome, BiomeGenerationSettings generation);
}
