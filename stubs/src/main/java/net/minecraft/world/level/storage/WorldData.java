// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.WorldData): only what is called.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public interface WorldData {
    WorldOptions m_246337_();
}
