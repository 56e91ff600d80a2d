// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.levelgen.structure.StructureType): only what sbs calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

public interface StructureType<S extends Structure> {
    Codec<S> m_226879_();
}
