// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.worldselection.WorldOpenFlows): only what is called.
// There is no integrated server in the stand-in, so no world is created.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_233157_(String levelId, LevelSettings settings, WorldOptions options, Function<RegistryAccess, WorldDimensions> dimensions) {
    }
}
