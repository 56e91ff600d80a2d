// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.navigation.GroundPathNavigation): only what is called.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors, canPassDoors = true;

    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }

}
