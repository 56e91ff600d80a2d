// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.storage.loot.parameters.LootContextParams): only what is called.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class LootContextParams {
    /** ORIGIN */
    public static final LootContextParam<Vec3> f_81460_ = new LootContextParam<>(new ResourceLocation("origin"));
}
